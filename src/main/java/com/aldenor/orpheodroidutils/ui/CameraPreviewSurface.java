/*
 * Shows a live preview from camera 0 through the old Camera API on this surface. Once the surface
 * is created, the camera is opened on a worker thread and handed back on the UI thread through
 * runOnUiThread, so the context must be an Activity; the camera is then stored and the preview
 * starts. surfaceChanged restarts the preview with a fresh orientation whenever a camera is held.
 * stopCamera stops and releases it and must be called by the owner, since surfaceDestroyed does
 * nothing.
 */
package com.aldenor.orpheodroidutils.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class CameraPreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null until the worker thread's open has completed, and again after stopCamera.
     */
    private Camera camera;

    public CameraPreviewSurface(Context context) {
        super(context);
        this.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // no-op ; the camera is released through stopCamera()
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Until the asynchronous open finishes the camera is null; onCameraOpened starts the
        // preview then.
        if (this.getHolder().getSurface() == null || this.camera == null) {
            // preview surface does not exist
            return;
        }

        try {
            // Any exception from stopping is ignored so the restart below still runs.
            this.camera.stopPreview();
        }
        catch (Exception exception) {
        }

        try {
            this.camera.setPreviewDisplay(this.getHolder());
            this.camera.setDisplayOrientation(this.getCameraDisplayOrientation(0));
            this.camera.startPreview();
        }
        catch (Exception exception) {
            Log.e("CameraPreviewSurface", "Cannot start preview", exception);
        }
    }

    public void startCamera() {
        // Releasing first means a repeated call does not leave an earlier Camera instance open.
        this.stopCamera();

        // open the camera in a worker thread
        this.openCameraAsync( (camera) -> {
                this.onCameraOpened(camera);
        });
    }

    public void stopCamera() {
        if (this.camera == null) {
            return;
        }

        try {
            this.camera.stopPreview();
        }
        catch (Exception exception) {
        }

        // Release happens even when stopPreview threw.
        this.camera.release();
        this.camera = null;
    }

    private void onCameraOpened(Camera camera) {
        this.camera = camera;

        try {
            // The orientation is set here too, as surfaceChanged may have run before the open.
            this.camera.setPreviewDisplay(this.getHolder());
            this.camera.setDisplayOrientation(this.getCameraDisplayOrientation(0));

            this.camera.startPreview();
        }
        catch (Exception exception) {
            Log.e("CameraPreviewSurface", "Cannot start preview", exception);
        }
    }

    /**
     * Combines the sensor's mounting angle with the display rotation. A back camera mounted at 90
     * on a display rotated 90 gives (90 - 90 + 360) % 360 = 0. A front camera at 270 with the
     * display at 90 gives (360 - (270 + 90) % 360) % 360 = 0, the subtraction from 360 offsetting
     * the front camera's mirrored preview.
     */
    private int getCameraDisplayOrientation(int cameraIndex) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, cameraInfo);

        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);

        int degrees;

        if (wm == null) {
            return 0;
        }

        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;

            default:
                degrees = 0;
                break;
        }

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }

        return ((cameraInfo.orientation - degrees) + 360) % 360;
    }

    private void openCameraAsync(final OnCameraOpenedListener listener) {
        new Thread(() -> {
             try {
                 // Camera.open blocks, which is why it runs off the UI thread; if it throws a
                 // RuntimeException, the error is logged and the listener is never called.
                 final Camera camera = Camera.open(0);

                 if (listener != null) {
                     ((Activity)this.getContext()).runOnUiThread(() -> listener.onOpened(camera));
                 }
             }
             catch(RuntimeException exception) {
                 Log.e("CameraPreviewSurface", "Cannot open camera", exception);
             }
        }).start();
    }

    public interface OnCameraOpenedListener {
        void onOpened(Camera camera);
    }
}
