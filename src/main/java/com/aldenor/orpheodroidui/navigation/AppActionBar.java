/*
 * Builds one custom action bar view per screen and drives it through IOrpheoActionBar. The
 * constructor inflates the view, gives back, close and home their default actions, and installs it
 * in place of the AppCompat title. Screens then show or hide each button and may replace the back,
 * restart and menu listeners; the restart button does nothing until setOnRestartListener is
 * called. initMenuPlus fills the "+" button from the stop's next stops.
 */
package com.aldenor.orpheodroidui.navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import java.util.List;

/**
 * The app's action bar: the AppCompat action bar showing the app_action_bar view (menu, back,
 * close and home buttons, title, score, restart and "+" buttons).
 */
public class AppActionBar implements IOrpheoActionBar {

    private final Activity activity;
    private final ActionBar actionBar;
    private final View view;
    private final TextView titleTextView;
    private final TextView scoreTextView;
    private final View menuButton;
    private final View backButton;
    private final View closeButton;
    private final View homeButton;
    private final View restartButton;
    private final View plusButton;

    public AppActionBar(Activity activity, ActionBar actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;
        // The themed context lets the view take the action bar's theme; with no parent the root's
        // layout params are dropped, so setCustomView below gives it MATCH_PARENT both ways.
        view = LayoutInflater.from(actionBar != null ? actionBar.getThemedContext() : activity)
                .inflate(R.layout.app_action_bar, null);
        titleTextView = view.findViewById(R.id.action_bar_title);
        scoreTextView = view.findViewById(R.id.action_bar_score);
        menuButton = view.findViewById(R.id.action_bar_menu);
        backButton = view.findViewById(R.id.action_bar_back);
        closeButton = view.findViewById(R.id.action_bar_close);
        homeButton = view.findViewById(R.id.action_bar_home);
        restartButton = view.findViewById(R.id.action_bar_restart);
        plusButton = view.findViewById(R.id.action_bar_plus);

        // Defaults: back behaves like the system back key and close ends the screen;
        // setOnClickBackListener can replace the first.
        backButton.setOnClickListener(v -> activity.onBackPressed());
        closeButton.setOnClickListener(v -> activity.finish());
        homeButton.setOnClickListener(v -> {
            // CLEAR_TOP with SINGLE_TOP returns to a running MenuActivity in the task, finishing
            // the screens above it and handing this intent to its onNewIntent; with no tab extra,
            // the menu keeps its tab.
            Intent intent = new Intent(activity, MenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        });

        // Without an AppCompat action bar the view is built but never shown, yet every setter
        // still works on it.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(view, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public ActionBar getActionBar() {
        return actionBar;
    }

    @Override
    public TextView getTitleTextView() {
        return titleTextView;
    }

    @Override
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    @Override
    public void displayBack(boolean display) {
        backButton.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayClose(boolean display) {
        closeButton.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayHome(boolean display) {
        homeButton.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayRestart(boolean display) {
        restartButton.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayScore(Integer score) {
        // null hides the score; any number, 0 included, shows it through the action_bar_score
        // format.
        scoreTextView.setVisibility(score == null ? View.GONE : View.VISIBLE);
        if (score != null) {
            scoreTextView.setText(activity.getString(R.string.action_bar_score, score));
        }
    }

    @Override
    public void setOnClickBackListener(View.OnClickListener listener) {
        // Replaces the default onBackPressed action; null leaves the button with no action.
        backButton.setOnClickListener(listener);
    }

    @Override
    public void setOnRestartListener(View.OnClickListener listener) {
        restartButton.setOnClickListener(listener);
    }

    @Override
    public void setOnClickMenuListener(View.OnClickListener listener) {
        menuButton.setOnClickListener(listener);
        // The menu button is shown exactly when it has a listener; initNavigationView passes null
        // when the screen has no drawer.
        menuButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The "+" button lists the stop's children; choosing one opens it.
     */
    @Override
    public void initMenuPlus(Application application, Tour tour, Stop stop) {
        // The stops are read once, here; every popup lists this same list until initMenuPlus is
        // called again.
        List<Stop> stops = TourMLManager.getInstance().getNextStops(tour, stop);
        plusButton.setVisibility(stops.isEmpty() ? View.GONE : View.VISIBLE);
        plusButton.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(activity, plusButton);
            for (int i = 0; i < stops.size(); i++) {
                // Each item's id is its index in stops, which the click listener uses to find the
                // stop again: item 2 opens stops.get(2).
                popupMenu.getMenu().add(0, i, i, stops.get(i).getTitle());
            }
            popupMenu.setOnMenuItemClickListener(item -> StopLauncher.openStop(activity, stops.get(item.getItemId()), tour));
            popupMenu.show();
        });
    }
}
