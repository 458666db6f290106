/* Stand-in for Google VR's video widget listener (com.google.vr:sdk-videowidget, served by no
 * registry here): the callbacks this app uses. */
package com.google.vr.sdk.widgets.video;

/**
 * Told when the video has loaded or failed to, when the view is tapped and when the video ends.
 */
public class VrVideoEventListener {

    public void onLoadSuccess() { }

    public void onLoadError(String errorMessage) { }

    public void onClick() { }

    public void onCompletion() { }
}
