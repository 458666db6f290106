/*
 * A JUnit rule that, before each test, starts a content server over the stubs/content folder,
 * stores the URL it returns in the app's server-URL preference and initialises the ServerManager
 * singleton, then stops the server after the test. Tests wait for asynchronous results with await,
 * which drives the Robolectric main looper between checks.
 */
package com.aldenor;

import android.content.Context;
import android.os.Looper;

import com.aldenor.contentserver.ContentServer;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Serves stubs/content on a free loopback port and points the app's server setting at it.
 */
public class ContentServerRule extends ExternalResource {

    public static final String CONTENT_BASE = "http://localhost:8080/";

    private final ContentServer server = new ContentServer(new File("stubs/content"));
    public String baseUrl;

    @Override
    protected void before() throws Throwable {
        // Port 0 leaves the choice of port to the server; tests read the actual address from
        // baseUrl.
        baseUrl = server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the new URL is stored before ServerManager is
        // initialised on the next line.
        context.getSharedPreferences(ServerManager.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ServerManager.KEY_SERVER_URL, baseUrl).commit();
        ServerManager.getInstance().init(context);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that turned true during the
        // last sleep still passes.
        assertTrue("timed out", condition.call());
    }
}
