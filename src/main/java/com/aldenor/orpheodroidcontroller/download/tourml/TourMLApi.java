package com.aldenor.orpheodroidcontroller.download.tourml;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.simpleframework.xml.core.Persister;

/**
 * Keeps the last handler passed to any get call. Overlapping requests on the same instance deliver
 * every result to the most recent handler.
 */
class TourMLApi {

    /**
     * Value in milliseconds, passed to Volley as the initial request timeout.
     */
    private static final int READ_XML_TIMEOUT = 50000;

    private static RequestQueue requestQueue;

    private TourMLApiHandler handler;

    /**
     * Constructor
     *
     * @param context Application context
     */
    TourMLApi(Context context) {
        // The queue is static and shared by every instance, so it is built and started only on the
        // first construction. Later contexts do not change its cache directory.
        if (requestQueue == null) {
            // Disk cache for responses, capped at 4 MiB (4 * 1024 * 1024 bytes).
            DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 4 * 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new CustomHurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
    }

    /**
     * Retrieve application.xml via Volley
     *
     * @param url     Application URL
     * @param handler Callback
     */
    void getApplication(String url, TourMLApiHandler handler) {
        this.handler = handler;

        CustomStringRequest request = new CustomStringRequest(url,
                this::onApplicationXmlDownloaded,
                this::onRequestFailed);

        requestQueue.add(request);
    }

    /**
     * Retrieve tour.xml via Volley
     *
     * @param url     tour URL
     * @param handler Callback
     */
    void getTour(String url, TourMLApiHandler handler) {
        this.handler = handler;

        CustomStringRequest request = new CustomStringRequest(url,
                this::onTourDownloaded,
                this::onRequestFailed);

        requestQueue.add(request);
    }

    /**
     * Retrieve the tour set via Volley
     *
     * @param url     Tour set URL
     * @param handler Callback
     */
    void getTourSet(String url, TourMLApiHandler handler) {
        this.handler = handler;

        CustomStringRequest request = new CustomStringRequest(url,
                this::onTourSetDownloaded,
                this::onRequestFailed);

        requestQueue.add(request);
    }

    /*
    PRIVATE METHODS
     */

    /**
     * Called when application is downloaded
     *
     * @param xml downloaded XML content
     */
    private void onApplicationXmlDownloaded(String xml) {

        if (handler == null) return;

        try {
            // Non-strict read, so XML elements and attributes that the model does not map are
            // ignored rather than failing the parse.
            Application application = new Persister().read(Application.class, xml, false);
            handler.onGetApplication(application);
        } catch (Exception e) {
            e.printStackTrace();
            handler.onFailure(e);
        }
    }


    /**
     * Called when the tour set is downloaded
     *
     * @param xml downloaded XML content
     */
    private void onTourSetDownloaded(String xml) {

        if (handler == null) return;

        try {
            TourSet tourSet = new Persister().read(TourSet.class, xml, false);
            handler.onGetTourSet(tourSet);
        } catch (Exception e) {
            e.printStackTrace();
            handler.onFailure(e);
        }
    }


    /**
     * Called when tour.xml is downloaded
     *
     * @param xml downloaded XML content
     */
    private void onTourDownloaded(String xml) {

        if (handler == null) return;

        try {
            Tour tour = new Persister().read(Tour.class, xml, false);
            handler.onGetTour(tour);
        } catch (Exception e) {
            e.printStackTrace();
            handler.onFailure(e);
        }
    }


    /**
     * Called when request failed
     */
    private void onRequestFailed(VolleyError volleyError) {
        Log.e("TourMLApi", "onRequestFailed: ");
        volleyError.printStackTrace();
        // Unlike the success paths, this has no null check on handler.
        handler.onFailure(volleyError);
    }

    /**
     * Custom StringRequest to force charset UTF-8
     */
    private class CustomStringRequest extends StringRequest {

        CustomStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Always decodes the body as UTF-8, ignoring any charset in the Content-Type header.
            String parsed = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /**
     * Custom HurlStack
     * Set the connections timeouts
     */
    private class CustomHurlStack extends HurlStack {
        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
            // Replaces each request's retry policy just before its first attempt, so every request
            // uses READ_XML_TIMEOUT with Volley's default retry count and backoff. Retries keep the
            // policy, so its count runs out.
            if (request.getRetryPolicy().getCurrentRetryCount() == 0)
                request.setRetryPolicy(new DefaultRetryPolicy(READ_XML_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            return super.executeRequest(request, additionalHeaders);
        }
    }
}
