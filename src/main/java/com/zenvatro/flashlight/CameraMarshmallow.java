/*
 * Each control call becomes setTorch, which switches the flash camera's torch through the camera
 * service. No camera object is held, so stopCamera only turns the torch off, exactly like
 * closeCamera.
 */
package com.zenvatro.flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

/**
 * API 23 and up: the torch of the first camera with a flash, through CameraManager.setTorchMode.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CameraMarshmallow implements CameraInterface {

    private static String TAG = "CameraMarshmallow";

    private final CameraManager cameraManager;
    private String cameraId;
    private volatile boolean status = false;

    public CameraMarshmallow(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraId = CameraLollipop.flashCameraId(cameraManager);
    }

    @Override
    public boolean getCameraStatus() {
        return status;
    }

    @Override
    public void openCamera() {
        setTorch(true);
    }

    @Override
    public void closeCamera() {
        setTorch(false);
    }

    @Override
    public void stopCamera() {
        setTorch(false);
    }

    private synchronized void setTorch(boolean on) {
        // Without a flash camera nothing happens and status stays false.
        if (cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
            // Recorded only after setTorchMode returns, so a thrown CameraAccessException leaves
            // status as it was.
            status = on;
        } catch (CameraAccessException e) {
            Log.e(TAG, "setTorchMode", e);
        }
    }
}
