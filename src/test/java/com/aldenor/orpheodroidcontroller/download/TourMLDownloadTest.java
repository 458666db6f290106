/*
 * Tests TourMLDownload against live HTTP servers: the stub content server of ContentServerRule,
 * and a local server that answers every request with 403. The first test downloads the
 * application, then the tour named by its first tour reference, and checks what
 * DataFilesPersistence saved. The other two check that a missing file and a forbidden tour each
 * reach onFailure. Callbacks come asynchronously, so their values are kept in AtomicReferences and
 * waited for with ContentServerRule.await.
 */
package com.aldenor.orpheodroidcontroller.download;

import android.content.Context;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TourMLDownloadTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void downloadsApplicationThenTourAndSavesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataFilesPersistence persistence = new DataFilesPersistence(context);
        AtomicReference<Application> application = new AtomicReference<>();
        AtomicReference<Tour> tour = new AtomicReference<>();
        DownloadHandler handler = new DownloadHandler() {
            @Override
            public void onDownloadedApplication(Application downloaded) {
                application.set(downloaded);
            }

            @Override
            public void onDownloadedTour(Tour downloaded) {
                tour.set(downloaded);
            }
        };

        // The content names the default server; the setting sends the requests to the test server.
        new TourMLDownload().downloadApplication(context, ContentServerRule.CONTENT_BASE + "application.xml", persistence, handler);
        ContentServerRule.await(() -> application.get() != null);
        // The tour URI comes from the downloaded application, so this call has to follow the wait
        // for the application callback.
        new TourMLDownload().downloadTour(context, application.get().getTourRefList().get(0).getUri(), persistence, handler);
        ContentServerRule.await(() -> tour.get() != null);

        assertEquals("tour1", tour.get().getId());
        assertEquals("root", tour.get().getTourMetaData().getRootStopRef().getId());
        AtomicReference<Application> savedApplication = new AtomicReference<>();
        AtomicReference<Tour> savedTour = new AtomicReference<>();
        // The assertions below read what these callbacks set with no await, so the test counts on
        // each load having reported before its call returns.
        persistence.getApplication(new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application loaded) {
                savedApplication.set(loaded);
            }
        });
        persistence.getTour("tour1", new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour loaded) {
                savedTour.set(loaded);
            }
        });
        assertEquals("app1", savedApplication.get().getId());
        // The saved tour must keep every stop of the downloaded one; its fourth stop is checked
        // for the view "Poi AUDIO".
        assertEquals(tour.get().getStopList().size(), savedTour.get().getStopList().size());
        assertEquals("Poi AUDIO", savedTour.get().getStopList().get(3).getView());
    }

    @Test
    public void reportsAMissingFileAsAFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Relies on stubs/content holding no missing.xml, so the real test server answers with an
        // error.
        new TourMLDownload().downloadTour(context, server.baseUrl + "missing.xml", new DataFilesPersistence(context), new DownloadHandler() {
            @Override
            public void onFailure(Throwable throwable) {
                failure.set(throwable);
            }
        });
        // await fails the test with "timed out" when onFailure is not called within 10 s.
        ContentServerRule.await(() -> failure.get() != null);
    }

    @Test
    public void reportsAForbiddenTourAsAFailureAfterItsRetry() throws Exception {
        // Volley retries a 403 once with the request's policy, then gives up.
        HttpServer forbidding = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        forbidding.createContext("/", exchange -> {
            // 9 is the byte length of "Forbidden", the body written next.
            exchange.sendResponseHeaders(403, 9);
            exchange.getResponseBody().write("Forbidden".getBytes());
            exchange.close();
        });
        forbidding.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            AtomicReference<Throwable> failure = new AtomicReference<>();
            new TourMLDownload().downloadTour(context, "http://localhost:" + forbidding.getAddress().getPort() + "/tour.xml",
                    new DataFilesPersistence(context), new DownloadHandler() {
                        @Override
                        public void onFailure(Throwable throwable) {
                            failure.set(throwable);
                        }
                    });
            ContentServerRule.await(() -> failure.get() != null);
        } finally {
            // Stopped in finally so the port is released even when the wait times out.
            forbidding.stop(0);
        }
    }
}
