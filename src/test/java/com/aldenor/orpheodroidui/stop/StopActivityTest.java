/*
 * Robolectric tests of StopActivity through a subclass whose content is a CountingStopFragment
 * that tallies the pause and resume calls it receives. Each test parses a two-stop tour in which
 * stop a chains to stop b, makes it current, and builds the activity for one stop id. The
 * broadcast tests send app-wide intents on BROADCAST_ACTION_STOP, each with one action flag and an
 * optional stop id, and check which of them reach the open stop. Other tests cover the next-stop
 * button, recreation of the activity, and a fragment whose stop cannot be found in the current
 * tour.
 */
package com.aldenor.orpheodroidui.stop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.simpleframework.xml.core.Persister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopActivityTest {

    /** A stop fragment that counts its pauses and resumes. */
    public static class CountingStopFragment extends StopFragment {
        /**
         * Package-private so the tests read the counts straight off the fragment found in
         * R.id.stop_content.
         */
        int pauses;
        int resumes;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An empty layout, enough to host the fragment with no stop content.
            return new FrameLayout(inflater.getContext());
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
            // Counts each resume() the activity passes on, which the broadcast test reads after a
            // resume broadcast.
            resumes++;
        }

        @Override
        public void pause() {
            pauses++;
        }
    }

    /** The stop screen showing a CountingStopFragment for its stop. */
    public static class CountingStopActivity extends StopActivity {
        @Override
        protected StopFragment instantiateContentFragment() {
            // Binds the counting fragment to the id of the stop this activity shows, so broadcasts
            // naming that id reach it.
            return StopFragment.newInstance(new CountingStopFragment(), getStop().getId());
        }
    }

    /**
     * Stop a names b in its chaining_ref property; b has no chaining_ref.
     */
    private static final String TOUR = "<Tour id=\"chained\"><TourMetadata><RootStopRef id=\"a\"/></TourMetadata>"
            + "<Stop id=\"a\" view=\"Poi HTML\"><Title>First</Title><PropertySet>"
            + "<Property name=\"chaining_ref\">b</Property></PropertySet></Stop>"
            + "<Stop id=\"b\" view=\"Poi HTML\"><Title>Second</Title></Stop></Tour>";

    /**
     * The tour is made current before building so the activity can resolve the stop id passed in
     * the intent; setup() then runs the activity up to resumed.
     */
    private ActivityController<CountingStopActivity> controller(String stopId) throws Exception {
        TourMLManager.getInstance().setCurrentTour(new Persister().read(Tour.class, TOUR, false));
        Context context = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(CountingStopActivity.class,
                new Intent(context, CountingStopActivity.class).putExtra(StopFragment.ARG_STOP_ID, stopId)).setup();
    }

    private CountingStopActivity open(String stopId) throws Exception {
        return controller(stopId).get();
    }

    /**
     * Sends the action as a boolean extra, adds the stop id only when one is given, then idles the
     * main looper so the receiver has run before the caller asserts.
     */
    private static void broadcast(String flag, String stopId) {
        Intent intent = new Intent(StopActivity.BROADCAST_ACTION_STOP).putExtra(flag, true);
        if (stopId != null) intent.putExtra(StopActivity.BROADCAST_EXTRA_STOP_ID, stopId);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStopBroadcastPausesResumesAndFinishesTheOpenStop() throws Exception {
        CountingStopActivity activity = open("b");
        CountingStopFragment fragment = (CountingStopFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);
        // The pause it sends when it opens is not for itself.
        assertEquals(0, fragment.pauses);

        // No stop id: the broadcast applies to whichever stop is open, so pauses goes from 0 to 1.
        broadcast(StopActivity.BROADCAST_ACTION_STOP_PAUSE, null);
        assertEquals(1, fragment.pauses);
        // The id a names another stop, so the open stop b ignores it and pauses stays at 1.
        broadcast(StopActivity.BROADCAST_ACTION_STOP_PAUSE, "a");
        assertEquals(1, fragment.pauses);
        // Upper-case B still reaches stop b, so stop ids must match regardless of case.
        broadcast(StopActivity.BROADCAST_ACTION_STOP_RESUME, "B");
        assertEquals(1, fragment.resumes);
        // A finish naming the open stop closes its screen.
        broadcast(StopActivity.BROADCAST_ACTION_STOP_FINISH, "b");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNextStopButtonOpensTheChainedStop() throws Exception {
        // Stop a has chaining_ref b, so the next button is expected to show b's title.
        CountingStopActivity activity = open("a");
        Button next = activity.findViewById(R.id.stop_chaining_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("Second", next.getText().toString());
        assertFalse(activity.isFinishing());

        next.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("b", started.getStringExtra(StopFragment.ARG_STOP_ID));
        // Under chaining the next stop replaces this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterRecreationTheStopKeepsItsButtonAndHearsTheBroadcast() throws Exception {
        // recreate() destroys the activity and builds a new one, as on a configuration change; the
        // button and the broadcast receiver must come back with the new instance.
        CountingStopActivity activity = controller("a").recreate().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_chaining_next).getVisibility());

        // Looked up again after recreation, since the fragment in the container may be a new
        // object.
        CountingStopFragment fragment = (CountingStopFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);
        // A pause naming stop a reaches the rebuilt screen's fragment exactly once.
        broadcast(StopActivity.BROADCAST_ACTION_STOP_PAUSE, "a");
        assertEquals(1, fragment.pauses);
    }

    @Test
    public void aFragmentForAStopNotInTheChainedTourClosesTheScreenWithoutCrashing() throws Exception {
        CountingStopActivity activity = open("a");
        // commitNow attaches the fragment synchronously, so its lookup of the unknown stop id gone
        // happens before the assertion; the screen is expected to finish instead of throwing.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.stop_content, StopFragment.newInstance(new CountingStopFragment(), "gone")).commitNow();
        assertTrue(activity.isFinishing());
    }
}
