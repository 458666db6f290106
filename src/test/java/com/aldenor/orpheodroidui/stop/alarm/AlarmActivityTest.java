/*
 * Opens the alarm stop through StopLauncher from a bare host activity and checks that the launcher
 * targets AlarmActivity. It then builds that activity from the same intent and presses its close
 * button, which must finish it.
 */
package com.aldenor.orpheodroidui.stop.alarm;

import android.app.Activity;
import android.content.Intent;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    @Test
    public void theAlarmStopOpensTheAlarmWhichClosesOnItsButton() throws Exception {
        ScreensTestTour.load("");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_alarm");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());

        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        // It is not finishing straight after setup, so the finishing state seen after the click
        // comes from the button.
        assertFalse(alarm.isFinishing());
        alarm.findViewById(R.id.alarm_close).performClick();
        assertTrue(alarm.isFinishing());
    }
}
