/*
 * Keeps one Camera between calls: openCamera opens it and attaches a preview texture on first use,
 * then sets torch mode and starts the preview. closeCamera sets the flash off and stops the
 * preview but keeps the camera, and stopCamera also releases it so the next openCamera opens it
 * again.
 */
package com.zenvatro.flashlight;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

/**
 * Before camera2: android.hardware.Camera in torch mode, with the preview that torch mode needs.
 */
@SuppressWarnings("deprecation")
public class CameraOneSingle implements CameraInterface {

    private static String TAG = "CameraOneSingle";

    private Camera camera;
    private volatile boolean status = false;

    public CameraOneSingle(Context context) {
    }

    @Override
    public boolean getCameraStatus() {
        return status;
    }

    @Override
    public synchronized void openCamera() {
        try {
            if (camera == null) {
                camera = Camera.open();
                // Camera.open returns null on a device without a back-facing camera; status then
                // stays false.
                if (camera == null) {
                    return;
                }
                camera.setPreviewTexture(new SurfaceTexture(0));
            }
            setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.startPreview();
            // Any exception before this line is logged and leaves status unchanged.
            status = true;
        } catch (Exception e) {
            Log.e(TAG, "openCamera", e);
        }
    }

    @Override
    public synchronized void closeCamera() {
        if (camera != null) {
            setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.stopPreview();
        }
        status = false;
    }

    @Override
    public synchronized void stopCamera() {
        closeCamera();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Needs a non-null camera; the parameters are read, changed and written back as a whole.
     */
    private void setFlashMode(String mode) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }
}
