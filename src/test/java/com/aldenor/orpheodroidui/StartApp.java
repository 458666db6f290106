package com.aldenor.orpheodroidui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example, not a test: starts the app under Robolectric with the content server from
 * stubs/, prints what the screen shows and writes a picture of it to target/start-app.png.
 * Runs only with -Dstart.app=true (mvn -B -o test -Dtest=StartApp -Dstart.app=true).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void start() throws Exception {
        // Without the property the test is skipped, not failed, so normal runs pass over it.
        Assume.assumeTrue("runs only with -Dstart.app=true", Boolean.getBoolean("start.app"));
        // Robolectric doesn't start content providers by itself, and Picasso takes its context
        // from this one.
        Robolectric.setupContentProvider(PicassoProvider.class);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher finishes once it has loaded the tour and started the next screen.
        ContentServerRule.await(launcher::isFinishing);
        // The menu is built from the intent the launcher started, since Robolectric does not start
        // it.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, started).setup().get();
        // Lets the list's thumbnails download and show: Picasso hands them back after a delay on
        // the looper's clock, which moves with it.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets the downloads run on their own threads, while idleFor moves the
            // looper's clock by the same step.
            Thread.sleep(50);
        }

        View window = menu.getWindow().getDecorView();
        System.out.println("Action bar title: " + menu.getOrpheoActionBar().getTitleTextView().getText());
        System.out.println("Texts on screen:");
        printTexts(window);

        // Sized from the decor view, which was laid out for the screen set by the qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-app.png");
        // The file is closed even if compress throws.
        try (OutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden group hides its children too, so the whole branch is skipped.
        if (!view.isShown()) return;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
