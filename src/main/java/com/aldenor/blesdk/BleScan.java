package com.aldenor.blesdk;

/**
 * BLE scanning entry point. For now it only holds the broadcast names and the area actions that
 * the triggering engine reports.
 */
public class BleScan {

    /**
     * Action of the broadcasts that carry debug messages.
     */
    public static final String BROADCAST_ACTION_FILTER = "com.aldenor.blesdk.BleScan.BROADCAST_ACTION";

    /**
     * Extra of a debug broadcast that holds the message text.
     */
    public static final String INTENT_EXTRA_DEBUG_MESSAGE = "com.aldenor.blesdk.BleScan.DEBUG_MESSAGE";

    /**
     * Area event reported when a trigger zone is entered or left.
     */
    public enum ACTION {
        ENTERING_AREA,
        LEAVING_AREA
    }
}
