package com.aldenor.orpheodroidui.navigation;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * The app's action bar as the screens see it: title, back/close/home/restart buttons and menu.
 */
public interface IOrpheoActionBar {

    /**
     * May be null: AppActionBar accepts an activity without an action bar.
     */
    ActionBar getActionBar();

    TextView getTitleTextView();

    void setTitle(String title);

    void displayBack(boolean display);

    void displayClose(boolean display);

    void displayHome(boolean display);

    void displayRestart(boolean display);

    /**
     * Replaces the default handler, which calls the activity's onBackPressed.
     */
    void setOnClickBackListener(View.OnClickListener listener);

    void setOnRestartListener(View.OnClickListener listener);

    /** Shows the score, or hides it when null. */
    void displayScore(Integer score);

    /** The button that opens the navigation drawer; hidden when null. */
    void setOnClickMenuListener(View.OnClickListener listener);

    /**
     * Shows a "+" button listing the stop's next stops, hidden when there are none.
     */
    void initMenuPlus(Application application, Tour tour, Stop stop);
}
