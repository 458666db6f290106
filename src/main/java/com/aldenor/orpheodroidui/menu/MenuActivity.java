/*
 * Shows the current tour's tabs. NavigationViewActivity.onCreate calls initActivity, which fills
 * tabStops through initNavigationView, picks the tab from saved state, the EXTRA_TAB_ID extra or
 * the first tab, and on first creation asks for triggering permissions. showTab puts the tab's
 * fragment in R.id.menu_content and keeps currentTab and currentFragment in step for
 * isCurrentFragment and onSaveInstanceState. Other screens come back to this instance with
 * CLEAR_TOP | SINGLE_TOP intents, which onNewIntent turns into a tab change. The permission answer
 * starts TriggeringService.
 */
package com.aldenor.orpheodroidui.menu;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

/**
 * The tour's menu: its tabs (the root stop's children) in the navigation drawer, the chosen tab's
 * fragment on screen (the first tab at start, or the one extra EXTRA_TAB_ID names); asks for the
 * permissions of GPS and beacon triggering, then starts the triggering service.
 */
public class MenuActivity extends NavigationViewActivity implements IMenuActivity {

    public static final String EXTRA_TAB_ID = "MenuActivity.EXTRA_TAB_ID";
    public static final String EXTRA_OPEN_INTRO = "MenuActivity.EXTRA_OPEN_INTRO";
    private static final String STATE_TAB_ID = "tab_id";
    private static final int REQUEST_TRIGGERING_PERMISSIONS = 1;

    /**
     * After a re-creation, currentFragment is taken back from the fragment manager instead of
     * being rebuilt.
     */
    private Stop currentTab;
    private Fragment currentFragment;

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        setContentView(R.layout.menu);
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);
        // GPS and beacon triggering run while a tour is open, once the visitor has answered for
        // the permissions they use.
        if (savedInstanceState == null) {
            // Asked only on first creation, not on rotation; BLUETOOTH_SCAN is asked for from
            // Android 12 (S) on, where it became a runtime permission.
            ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_TRIGGERING_PERMISSIONS);
        }

        String tabId = getIntent().getStringExtra(EXTRA_TAB_ID);
        if (savedInstanceState != null) {
            // A saved tab wins over the intent's extra.
            tabId = savedInstanceState.getString(STATE_TAB_ID);
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.menu_content);
        }
        currentTab = findTab(tabId);
        // On re-creation the fragment manager has already put the old fragment back, so only a
        // first creation builds one.
        if (savedInstanceState == null && currentTab != null) {
            showTab(currentTab);
        }
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_OPEN_INTRO, false)) {
            openIntro();
        }
    }

    /**
     * Opens the tour's introduction stop, when it has one.
     */
    private void openIntro() {
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        if (tour == null) return;
        for (Stop stop : tour.getStopList()) {
            if (ScenarioManager.isIntro(tour, stop.getId())) {
                openStop(tour, stop, true, false);
                return;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Stop tab = findTab(intent.getStringExtra(EXTRA_TAB_ID));
        // findTab falls back to the first tab for a missing id, so without the hasExtra check the
        // home button's intent, which has no tab, would reset the menu to its first tab.
        if (tab != null && intent.hasExtra(EXTRA_TAB_ID)) showTab(tab);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_TRIGGERING_PERMISSIONS) {
            // Started whatever grantResults hold.
            startService(new Intent(this, TriggeringService.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentTab != null) outState.putString(STATE_TAB_ID, currentTab.getId());
    }

    @Override
    protected void onTabSelected(Stop tabStop) {
        showTab(tabStop);
    }

    /**
     * Shows the tab's fragment (StopFactory.menuFragment); a tab without one leaves the screen empty.
     */
    public void showTab(Stop tabStop) {
        currentTab = tabStop;
        StopFragment fragment = StopFactory.menuFragment(this, tabStop);
        // Kept so that a tab without a fragment removes the old one instead of leaving it on
        // screen under the new title.
        Fragment previous = currentFragment;
        currentFragment = fragment;
        actionBar.setTitle(tabStop.getTitle());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.menu_content, fragment).commitNow();
        } else if (previous != null) {
            getSupportFragmentManager().beginTransaction().remove(previous).commitNow();
        }
    }

    public Stop getCurrentTab() {
        return currentTab;
    }

    @Override
    public boolean isCurrentFragment(Fragment fragment) {
        // Identity, not equals; null never matches, even when no fragment is shown.
        return fragment != null && fragment == currentFragment;
    }

    @Override
    public void openStop(Tour tour, Stop stop, boolean isIntro, boolean isTriggered) {
        StopLauncher.openStop(this, stop, tour, isIntro, isTriggered, tour.getId());
    }

    /**
     * @return the tab of that id, else the first tab
     */
    private Stop findTab(String tabId) {
        for (Stop tab : tabStops) {
            // A null tabId never matches, since equals is called on the tab's id: tabs [a, b] with
            // "b" give b, with null or "z" give a, and no tabs give null.
            if (tab.getId().equals(tabId)) return tab;
        }
        return tabStops.isEmpty() ? null : tabStops.get(0);
    }
}
