package com.aldenor.orpheodroidui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.presenters.TourPresenter;

/**
 * The app's first screen: downloads the application and its tour from the content server (or,
 * without network, takes the saved ones), makes them current and opens the tour.
 */
public class LauncherActivity extends AppCompatActivity {

    private DataFilesPersistence persistence;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        messageView = findViewById(R.id.launcher_message);
        persistence = new DataFilesPersistence(this);
        String url = ServerManager.getInstance().getCheckedServer().getUri() + "application.xml";
        new TourMLDownload().downloadApplication(this, url, persistence, new DownloadHandler() {
            @Override
            public void onDownloadedApplication(Application application) {
                TourMLManager.getInstance().setCurrentApplication(application);
                Application.TourRef tourRef = chooseTourRef(application);
                if (tourRef == null) {
                    showMessage(R.string.launcher_no_tour);
                    return;
                }
                new TourMLDownload().downloadTour(LauncherActivity.this, tourRef.getUri(), persistence, new DownloadHandler() {
                    @Override
                    public void onDownloadedTour(Tour tour) {
                        openTour(tour);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        loadSavedTour(tourRef.getId());
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                loadSavedApplication();
            }
        });
    }

    /**
     * @return the application's tour in the app's language, else its first tour, or null
     */
    private Application.TourRef chooseTourRef(Application application) {
        if (application.getTourRefList().isEmpty()) return null;
        String lang = ((OrpheoApplication) getApplication()).getLanguage().getLang();
        for (Application.TourRef tourRef : application.getTourRefList()) {
            if (lang.equals(tourRef.getLang())) return tourRef;
        }
        return application.getTourRefList().get(0);
    }

    private void loadSavedApplication() {
        persistence.getApplication(new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                TourMLManager.getInstance().setCurrentApplication(application);
                Application.TourRef tourRef = chooseTourRef(application);
                if (tourRef == null) {
                    showMessage(R.string.launcher_no_tour);
                } else {
                    loadSavedTour(tourRef.getId());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                showMessage(R.string.launcher_no_content);
            }
        });
    }

    private void loadSavedTour(String tourId) {
        persistence.getTour(tourId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                openTour(tour);
            }

            @Override
            public void onFailure(Throwable throwable) {
                showMessage(R.string.launcher_no_content);
            }
        });
    }

    private void openTour(Tour tour) {
        TourMLManager.getInstance().setCurrentTour(tour);
        new TourPresenter().startTourActivity(this, tour.getId(), true, true);
        finish();
    }

    private void showMessage(int message) {
        messageView.setText(message);
    }
}
