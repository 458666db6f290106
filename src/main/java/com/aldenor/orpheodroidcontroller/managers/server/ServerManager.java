package com.aldenor.orpheodroidcontroller.managers.server;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.R;

/**
 * The content server the app downloads from: the "server_url" setting, by default the
 * server_url string resource.
 */
public class ServerManager {

    public static final String PREFERENCES = "server";
    public static final String KEY_SERVER_URL = "server_url";

    private static ServerManager instance;

    private Context context;

    public static synchronized ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept so that the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * @return the chosen server, or null before init
     */
    public Server getCheckedServer() {
        // Read from the preferences on every call, so a changed setting takes effect on the next
        // call; each call returns a new Server.
        if (context == null) return null;
        return new Server(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_URL, context.getString(R.string.server_url)));
    }
}
