/*
 * Stand-in for com.mapbox.mapboxsdk.Mapbox (Mapbox Maps SDK for Android), a map renderer that
 * cannot run on this host: it only keeps the access token that getInstance is given.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || accessToken != null && !accessToken.equals(instance.accessToken)) {
            instance = new Mapbox(accessToken);
        }
        return instance;
    }

}
