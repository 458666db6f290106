/*
 * Robolectric test of the score stop: points are added for the tour through ScenarioManager,
 * poi_score is opened through StopLauncher from a plain host, and the shown total is checked, then
 * checked again after a pause during which more points are added. The second check needs the score
 * view to reread the total when the activity resumes.
 */
package com.aldenor.orpheodroidui.scenarios.score;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScoreMenuFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theScoreStopShowsThePointsWonAndFollowsThem() throws Exception {
        Tour tour = ScreensTestTour.load("");
        // Two additions accumulate, 10 + 15, giving the 25 checked below.
        ScenarioManager.addToScore(context, tour, 10);
        ScenarioManager.addToScore(context, tour, 15);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_score");
        // The controller is kept, not just the activity, so the test can drive pause and resume
        // itself.
        ActivityController<StopActivity> controller = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        TextView score = controller.get().findViewById(R.id.scenario_score_value);
        assertEquals("25 points", score.getText().toString());

        // Points won while another screen was on top show when the score comes back.
        controller.pause();
        ScenarioManager.addToScore(context, tour, 5);
        controller.resume();
        // 25 + 5 = 30, shown without rebuilding the activity, so the refresh comes from resuming
        // it.
        assertEquals("30 points", score.getText().toString());
    }
}
