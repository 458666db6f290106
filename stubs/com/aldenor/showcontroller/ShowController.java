// Stand-in for the show controller, a server that commands the visioguides of a show over the
// network: here it hands the app's sync manager a time code for a stop, as its message would.
package com.aldenor.showcontroller;

import com.aldenor.orpheodroidui.triggering.manager.SyncManager;

/** Sends the time code a stop's media plays at now. */
public class ShowController {

    public static void sendTimeCode(String stopId, long timeCodeMs) {
        SyncManager.getInstance().onSyncReceived(stopId, timeCodeMs);
    }
}
