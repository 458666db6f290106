package com.aldenor.orpheodroidui.managers;

import android.content.Context;

import com.aldenor.orpheodroidui.R;

/**
 * Tells whether the app runs on a visioguide, a museum's own kiosk device (the visioguide_mode
 * bool resource).
 */
public class VisioguideManager {

    /**
     * A null context counts as not a visioguide.
     */
    public static boolean isVisioguide(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.visioguide_mode);
    }
}
