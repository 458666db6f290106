package com.aldenor.orpheodroidui.stop.video360;

import com.aldenor.orpheodroidui.stop.StopActivity;

/**
 * The stop screen of "Poi VIDEO 360" stops, declared with its own configuration in the manifest.
 */
public class StopVideo360Activity extends StopActivity {
}
