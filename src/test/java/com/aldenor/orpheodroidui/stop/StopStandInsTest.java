package com.aldenor.orpheodroidui.stop;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopStandInsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void assertStandIn(String stopId, String title, int text) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, stopId);
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(title, ((TextView) activity.findViewById(R.id.stop_standin_title)).getText().toString());
        assertEquals(context.getString(text), ((TextView) activity.findViewById(R.id.stop_standin_text)).getText().toString());
    }

    @Test
    public void theEngineStopsShowTheirTitleAndWhatTheyStandFor() throws Exception {
        ScreensTestTour.load("<Stop id=\"poi_ar\" view=\"Poi AR\"><Title>AR stop</Title></Stop>"
                + "<Stop id=\"poi_ar_video\" view=\"POI AR Video\"><Title>AR video stop</Title></Stop>"
                + "<Stop id=\"poi_unity\" view=\"poi custom\"><Title>Unity stop</Title>"
                + "<PropertySet><Property name=\"custom_poi_uuid\">123456789</Property></PropertySet></Stop>"
                + "<Stop id=\"poi_mapnextgen\" view=\"Poi MapNextGen\"><Title>Garden map</Title></Stop>");

        assertStandIn("poi_ar", "AR stop", R.string.stop_standin_ar);
        assertStandIn("poi_ar_video", "AR video stop", R.string.stop_standin_ar_video);
        assertStandIn("poi_unity", "Unity stop", R.string.stop_standin_unity);
        assertStandIn("poi_mapnextgen", "Garden map", R.string.stop_standin_mapbox);
    }
}
