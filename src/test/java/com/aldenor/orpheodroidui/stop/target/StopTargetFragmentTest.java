/*
 * Robolectric tests for the target stop screen. The first test adds a stop with a target_poi_ref
 * to the test tour and grants the camera permission. It then checks two things: a stop that
 * disables the camera gets no preview, and a stop that does not gets a CameraPreviewSurface. In
 * the first case it also checks the description and the Picasso-loaded image, and that Next starts
 * the referenced stop and finishes the screen. The second test reads the preview's private camera
 * by reflection to check its display orientation. The third checks that a target asset with no
 * sources leaves the image empty. The open helper mirrors how the app starts a stop, and
 * awaitImages drives the paused main looper so Picasso's callbacks can run.
 */
package com.aldenor.orpheodroidui.stop.target;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;
import com.aldenor.orpheodroidutils.ui.CameraPreviewSurface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopTargetFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Before
    public void setUp() {
        // Picasso takes its context from this provider, so the provider is set up before any
        // screen asks Picasso for an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void showsTheTargetOverTheCameraAndNextOpensTheTargetPoiRef() throws Exception {
        // The extra stop has no target_disable_camera property, and its Next points at poi_html.
        ScreensTestTour.load("  <Stop id=\"poi_target_camera\" view=\"Poi Target\">\n"
                + "    <Title>Target with camera</Title>\n"
                + "    <PropertySet><Property name=\"target_poi_ref\">poi_html</Property></PropertySet>\n"
                + "  </Stop>\n");
        // The permission is granted before either screen opens, so whether a preview appears
        // depends only on the stop's properties.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // target_disable_camera: no preview behind the image and its text.
        StopActivity activity = open("poi_target");
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.stop_target_layout_preview_container)).getChildCount());
        assertEquals("Aim at the blue square.", ((TextView) activity.findViewById(R.id.stop_target_txt_description)).getText().toString());
        // The target image is loaded through Picasso. A plain await would never see the drawable,
        // because the main looper clock must move first.
        awaitImages(() -> ((ImageView) activity.findViewById(R.id.stop_target_image)).getDrawable() != null);

        TextView next = activity.findViewById(R.id.stop_target_txt_next);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        // Next on poi_target leads to poi_video360, which opens through StopVideo360Activity
        // rather than StopActivity. The target screen then finishes itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopVideo360Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("poi_video360", started.getStringExtra("ARG_STOP_ID"));
        assertTrue(activity.isFinishing());

        // Without the property, the camera preview is behind.
        StopActivity withCamera = open("poi_target_camera");
        ViewGroup preview = withCamera.findViewById(R.id.stop_target_layout_preview_container);
        // Exactly one child is expected, and it must be the preview surface.
        assertEquals(1, preview.getChildCount());
        assertTrue(preview.getChildAt(0) instanceof CameraPreviewSurface);
    }

    @Test
    public void theCameraOpenedAfterTheSurfaceIsTurnedToTheDisplay() throws Exception {
        // This variant of the extra stop has only a title, so its camera is not disabled.
        ScreensTestTour.load("  <Stop id=\"poi_target_camera\" view=\"Poi Target\"><Title>Camera</Title></Stop>\n");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        // Camera 0 is registered with a sensor orientation of 90. The preview is then expected to
        // report the same value as its display orientation.
        ShadowCamera.addCameraInfo(0, info);

        ViewGroup preview = open("poi_target_camera").findViewById(R.id.stop_target_layout_preview_container);
        // camera is a private field of CameraPreviewSurface. It is read by reflection and polled
        // until set, since the camera opens after the surface exists.
        Field camera = CameraPreviewSurface.class.getDeclaredField("camera");
        camera.setAccessible(true);
        ContentServerRule.await(() -> camera.get(preview.getChildAt(0)) != null);
        assertEquals(90, shadowOf((Camera) camera.get(preview.getChildAt(0))).getDisplayOrientation());
    }

    @Test
    public void aTargetImageWithoutSourcesLeavesTheImageEmpty() throws Exception {
        // The asset is referenced with usage target_image but has no source elements, so there is
        // nothing to load.
        ScreensTestTour.load("  <Stop id=\"poi_target_bare\" view=\"Poi Target\"><Title>Bare target</Title>"
                + "<AssetRef id=\"target_bare\" usage=\"target_image\"/></Stop>\n"
                + "  <Asset id=\"target_bare\" type=\"target_image\"/>\n");
        StopActivity activity = open("poi_target_bare");
        assertNull(((ImageView) activity.findViewById(R.id.stop_target_image)).getDrawable());
    }

    /**
     * The stop is started the way the app starts it: StopLauncher starts an intent from a host
     * activity. The test takes that intent from the host's shadow and builds StopActivity from it.
     */
    private static StopActivity open(String stopId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, stopId);
        return Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Waits for Picasso, whose completions wait for the clock to move. */
    private static void awaitImages(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        ContentServerRule.await(() -> {
            // Each poll advances the paused main looper by 50 ms, so delayed completions posted by
            // Picasso run between checks of the condition.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }
}
