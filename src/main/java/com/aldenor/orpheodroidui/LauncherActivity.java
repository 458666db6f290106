package com.aldenor.orpheodroidui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's first screen: downloads the application and its tours from the content server (or,
 * without network, takes the saved ones), makes them current, downloads their assets and opens the
 * tour, or the QR code screen when there are several.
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
        // Plain concatenation, so the server URI must end with "/".
        String url = ServerManager.getInstance().getCheckedServer().getUri() + "application.xml";
        new TourMLDownload().downloadApplication(this, url, persistence, new DownloadHandler() {
            @Override
            public void onDownloadedApplication(Application application) {
                // Set before anything else, because downloadAssets later reads the current
                // application.
                TourMLManager.getInstance().setCurrentApplication(application);
                List<Application.TourRef> tourRefs = chooseTourRefs(application);
                if (tourRefs.isEmpty()) {
                    showMessage(R.string.launcher_no_tour);
                } else {
                    // Tours are downloaded one at a time, starting from the first.
                    downloadTours(tourRefs, 0);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Any failure, including having no network, falls back on the saved application.
                loadSavedApplication();
            }
        });
    }

    /**
     * @return for each tour of the application, its reference in the app's language, else its first
     */
    private List<Application.TourRef> chooseTourRefs(Application application) {
        // The language code is compared with each TourRef's lang.
        String lang = ((OrpheoApplication) getApplication()).getLanguage().getLang();
        Map<String, Application.TourRef> tourRefs = new LinkedHashMap<>();
        for (Application.TourRef tourRef : application.getTourRefList()) {
            // The first reference for an id is kept, and a later one replaces it only when it is
            // in the app's language. With refs (t1,fr), (t1,en), (t2,de) and lang "en", the result
            // is [t1/en, t2/de], in first-seen order of id.
            if (!tourRefs.containsKey(tourRef.getId()) || lang.equals(tourRef.getLang())) {
                tourRefs.put(tourRef.getId(), tourRef);
            }
        }
        return new ArrayList<>(tourRefs.values());
    }

    /**
     * Downloads the tours one after the other, falling back on the saved ones, then opens them.
     */
    private void downloadTours(List<Application.TourRef> tourRefs, int index) {
        // Past the last tour, the chain ends and the tours are opened.
        if (index == tourRefs.size()) {
            openTours(tourRefs);
            return;
        }
        new TourMLDownload().downloadTour(this, tourRefs.get(index).getUri(), persistence, new DownloadHandler() {
            @Override
            public void onDownloadedTour(Tour tour) {
                downloadTours(tourRefs, index + 1);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed download moves on as well, so the saved copy of that tour is used when
                // there is one.
                downloadTours(tourRefs, index + 1);
            }
        });
    }

    /**
     * Opens the one tour, or the QR code screen that picks one of several.
     */
    private void openTours(List<Application.TourRef> tourRefs) {
        // With several tours, only the application's assets are downloaded before the QR code
        // screen opens.
        if (tourRefs.size() > 1) {
            downloadAssets(null, () -> {
                startActivity(new Intent(this, TourQRCodeActivity.class));
                finish();
            });
        } else {
            // The single tour is read back from storage, whether or not its download succeeded.
            // Both callers pass a non-empty list.
            loadSavedTour(tourRefs.get(0).getId());
        }
    }

    private void loadSavedApplication() {
        persistence.getApplication(new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                TourMLManager.getInstance().setCurrentApplication(application);
                List<Application.TourRef> tourRefs = chooseTourRefs(application);
                if (tourRefs.isEmpty()) {
                    showMessage(R.string.launcher_no_tour);
                } else {
                    // The offline path opens the tours directly, without trying to download them.
                    openTours(tourRefs);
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
        // Set before the assets download, so the current tour is in place when the tour activity
        // starts.
        TourMLManager.getInstance().setCurrentTour(tour);
        downloadAssets(tour, () -> {
            new TourPresenter().startTourActivity(this, tour.getId(), true, true);
            finish();
        });
    }

    /**
     * Downloads the application's assets, then the tour's when there is one, with the download
     * process that DownloadManager holds, and opens once the required ones are in, or when a
     * download fails (the saved files serve then).
     */
    private void downloadAssets(Tour tour, Runnable open) {
        // With a tour, the application's assets come first, then the tour's, then open. A failure
        // on the application's assets skips the tour's assets and opens at once.
        Runnable next = tour == null ? open
                : () -> DownloadManager.getInstance().downloadTourAssets(this, tour, persistence, new AssetsHandler(open, open));
        DownloadManager.getInstance().downloadApplicationAssets(this, TourMLManager.getInstance().getCurrentApplication(),
                persistence, new AssetsHandler(next, open));
    }

    /** Goes on, on the main thread and only once, when the required assets are in or the download fails. */
    private class AssetsHandler extends DownloadAssetHandler {
        private final Runnable downloaded;
        private final Runnable failed;
        /**
         * Only read and written on the main thread, inside once, so it needs no locking.
         */
        private boolean done;

        AssetsHandler(Runnable downloaded, Runnable failed) {
            this.downloaded = downloaded;
            this.failed = failed;
        }

        @Override
        public void onDownloadedAllAssets() {
            once(downloaded);
        }

        @Override
        public void onFailureDownloadTask(String downloadTaskId, Throwable exception) {
            once(failed);
        }

        private void once(Runnable action) {
            // Callbacks may arrive on other threads; runOnUiThread runs the action at once when
            // already on the main thread and posts it otherwise.
            runOnUiThread(() -> {
                // Later events, such as further failures, are ignored, so each handler opens at
                // most once and never starts the next screen twice.
                if (!done) {
                    done = true;
                    action.run();
                }
            });
        }
    }

    private void showMessage(int message) {
        messageView.setText(message);
    }
}
