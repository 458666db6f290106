package com.aldenor.orpheodroidui.stop;

/**
 * The stop screen for stops that handle rotation themselves (video, 360): the manifest declares
 * it with configChanges, so it is not recreated when the screen turns.
 */
public class StopConfigChangesActivity extends StopActivity {
}
