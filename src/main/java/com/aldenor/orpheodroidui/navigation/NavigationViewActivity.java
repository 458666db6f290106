package com.aldenor.orpheodroidui.navigation;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.IStopActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tour's screens: the app's action bar and a navigation drawer listing the tour's
 * tabs. A screen started after the app's process was gone gets its tour back from the saved
 * content (extra EXTRA_RESTORE_TOUR_ID).
 */
public abstract class NavigationViewActivity extends AppCompatActivity implements IStopActivity {

    public static final String EXTRA_RESTORE_TOUR_ID = "NavigationViewActivity.EXTRA_RESTORE_TOUR_ID";

    protected IOrpheoActionBar actionBar;
    protected DrawerLayout drawerLayout;
    protected ListView navigationView;
    protected List<Stop> tabStops = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar and initActivity are set up, both of which read the current
        // tour and application.
        restoreTour();
        // The action bar must exist before initActivity, which sets the title and menu button
        // through it.
        actionBar = new AppActionBar(this, getSupportActionBar());
        initActivity(TourMLManager.getInstance().getCurrentApplication(), savedInstanceState);
        // Called after initActivity, so a subclass's override sees the screen's content.
        updateBackButtonVisibility();
        if (shouldLockScreenToPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so the score follows points earned on other screens.
        setupScoreAction();
    }

    /**
     * Sets the screen's content; called by onCreate once the action bar exists.
     */
    protected abstract void initActivity(Application application, Bundle savedInstanceState);

    /**
     * Fills the navigation drawer with the current tour's tabs (the root stop's children).
     */
    protected void initNavigationView(int navigationViewId, int drawerLayoutId) {
        navigationView = findViewById(navigationViewId);
        drawerLayout = findViewById(drawerLayoutId);
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        // Filled even when the layout has no drawer list, since MenuActivity.findTab reads
        // tabStops.
        tabStops = TourMLManager.getInstance().getNextStops(tour, getRootStop(tour));
        if (navigationView == null) return;
        List<String> titles = new ArrayList<>();
        for (Stop tabStop : tabStops) {
            titles.add(tabStop.getTitle());
        }
        navigationView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        navigationView.setOnItemClickListener((parent, view, position, id) -> {
            closeNavigationView();
            // position indexes tabStops, which lists the tabs in the same order as titles.
            onTabSelected(tabStops.get(position));
        });
        // Without a drawer the listener is null, which hides the menu button.
        actionBar.setOnClickMenuListener(drawerLayout == null ? null : v -> drawerLayout.openDrawer(Gravity.START));
    }

    /**
     * A tab chosen in the drawer: the tour's menu shows it.
     */
    protected void onTabSelected(Stop tabStop) {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra(MenuActivity.EXTRA_TAB_ID, tabStop.getId());
        // Same flags as the home button: an existing menu is reused, and the screens above it
        // close.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected void closeNavigationView() {
        if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Shows the tour's score in the action bar when the tour is a scenario.
     */
    protected void setupScoreAction() {
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        if (actionBar == null) return;
        if (tour != null && ScenarioManager.hasChaining(tour)) {
            actionBar.displayScore(ScenarioManager.getScore(this, tour.getId()));
        } else {
            actionBar.displayScore(null);
        }
    }

    /**
     * Sets the back and close buttons once the screen's content is set: the base screen shows no
     * close button and leaves back to its fragments.
     */
    protected void updateBackButtonVisibility() {
        actionBar.displayClose(false);
    }

    /**
     * @return whether the screens are kept in portrait (the lock_screen_portrait bool resource)
     */
    protected boolean shouldLockScreenToPortrait() {
        return getResources().getBoolean(R.bool.lock_screen_portrait);
    }

    @Override
    public IOrpheoActionBar getOrpheoActionBar() {
        return actionBar;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second back leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            closeNavigationView();
            return;
        }
        super.onBackPressed();
    }

    /**
     * @return the tour's root stop, or null
     */
    protected static Stop getRootStop(Tour tour) {
        // A null at any step gives a null root stop.
        if (tour == null || tour.getTourMetaData() == null || tour.getTourMetaData().getRootStopRef() == null) {
            return null;
        }
        return TourMLManager.getInstance().getStopById(tour, tour.getTourMetaData().getRootStopRef().getId());
    }

    /**
     * Without a current tour (the process was restarted), reloads the saved application and the
     * tour the extra names.
     */
    private void restoreTour() {
        String tourId = getIntent().getStringExtra(EXTRA_RESTORE_TOUR_ID);
        // Only when the intent names a tour and no tour is current. A live process keeps its own
        // current tour.
        if (tourId == null || tourId.isEmpty() || TourMLManager.getInstance().getCurrentTour() != null) return;
        DataFilesPersistence persistence = new DataFilesPersistence(this);
        // Only the success callbacks are handled. If loading fails, the current application or
        // tour stays null.
        persistence.getApplication(new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                TourMLManager.getInstance().setCurrentApplication(application);
            }
        });
        persistence.getTour(tourId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                TourMLManager.getInstance().setCurrentTour(tour);
            }
        });
    }
}
