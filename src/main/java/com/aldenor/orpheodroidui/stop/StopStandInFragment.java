/*
 * Shows a fixed layout with the stop's title and one explanatory text, whose string resource id
 * each subclass passes once to the constructor. onCreateView only inflates the layout.
 * onViewCreated then finds both text views, sizes them and fills them, so everything is set before
 * the view appears. Nothing loads later, so refresh, clear, resume and pause are empty.
 */
package com.aldenor.orpheodroidui.stop;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;

/**
 * Base of the stand-ins for the stops whose engine cannot run here: shows the stop's title and the
 * text that says what the screen stands for.
 */
public abstract class StopStandInFragment extends StopFragment {

    /**
     * A string resource id, not text; setText(int) resolves it.
     */
    private final int standInText;

    protected StopStandInFragment(int standInText) {
        this.standInText = standInText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_standin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        OrpheoTextView title = view.findViewById(R.id.stop_standin_title);
        title.setTextSize(FontSize.H6);
        // A missing stop gives a null title instead of a failed call on null.
        title.setText(mStop != null ? mStop.getTitle() : null);

        OrpheoTextView text = view.findViewById(R.id.stop_standin_text);
        text.setTextSize(FontSize.body1);
        text.setText(standInText);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void clear() {
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }
}
