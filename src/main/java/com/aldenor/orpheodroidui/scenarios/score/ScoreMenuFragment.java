/*
 * Shows the tour's score as one large line of text under a smaller label. onCreateView inflates
 * the layout and keeps the value view. onResume then calls refresh, which reads the score for the
 * current tour from ScenarioManager and formats it with a string resource. The stop hooks clear,
 * resume and pause have no work here.
 */
package com.aldenor.orpheodroidui.scenarios.score;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFragment;

/**
 * The "POI Score" stop and "score" menu tab: the points the visitor has won in the tour.
 */
public class ScoreMenuFragment extends StopFragment {

    private OrpheoTextView scoreTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scenario_score, container, false);
        OrpheoTextView label = view.findViewById(R.id.scenario_score_label);
        label.setTextSize(FontSize.H6);
        scoreTextView = view.findViewById(R.id.scenario_score_value);
        scoreTextView.setTextSize(FontSize.H3);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The score may have changed while another screen was on top.
        refresh();
    }

    @Override
    public void refresh() {
        // Both checks are needed because refresh can run before onCreateView has kept the value
        // view or before the tour is set. In that case nothing is shown until a later call.
        if (scoreTextView == null || mTour == null) {
            return;
        }
        int score = ScenarioManager.getScore(getContext(), mTour.getId());
        // The score is the format argument of scenario_score_points, so a score of 7 is written
        // into that string's format slot.
        scoreTextView.setText(getString(R.string.scenario_score_points, score));
    }

    @Override
    public void clear() {
    }

    @Override
    public int preferredScreenOrientation() {
        // Lets the screen turn to any orientation the user's rotation setting allows.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }
}
