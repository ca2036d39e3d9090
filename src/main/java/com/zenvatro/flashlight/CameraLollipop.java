/*
 * openCamera and closeCamera only record the wanted state in status and call update. update either
 * sends a new repeating request on an existing session or, when no device is open or pending and
 * the light is wanted, starts an asynchronous open. The open finishes through callbacks on the
 * main-looper handler: deviceCallback builds a preview request aimed at an off-screen surface and
 * asks for a session, and sessionCallback keeps the session and calls update, so whatever status
 * holds by then is applied. After construction the camera fields change only under the instance
 * lock, which the callbacks take too; status is volatile so getCameraStatus reads it without the
 * lock.
 */
package com.zenvatro.flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.Collections;

/**
 * API 21-22 with full camera2, which has no setTorchMode: the camera with a flash is opened with a capture
 * session on a SurfaceTexture, and a repeating request sets FLASH_MODE_TORCH or FLASH_MODE_OFF. Opening is
 * asynchronous; the light follows status as soon as the session is configured.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraLollipop implements CameraInterface {

    private static String TAG = "CameraLollipop";

    private final CameraManager cameraManager;
    /**
     * Device and session callbacks, and repeating-request results, are delivered on the main
     * thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when no camera reports a flash; update then returns at once, so status still follows
     * the calls but no camera is touched.
     */
    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private CaptureRequest.Builder builder;
    private Surface surface;
    private volatile boolean status = false;
    /**
     * True from the open request until onOpened or onError, so update never asks for a second
     * device meanwhile.
     */
    private boolean opening = false;
    /**
     * Set by stopCamera and cleared by openCamera; an open that completes after stopCamera sees it
     * and closes the device at once.
     */
    private boolean released = false;

    public CameraLollipop(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraId = flashCameraId(cameraManager);
    }

    // The first camera with a flash, or null.
    static String flashCameraId(CameraManager cameraManager) {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // A missing FLASH_INFO_AVAILABLE value counts as no flash, since only Boolean.TRUE
                // matches.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "no camera", e);
        }
        return null;
    }

    @Override
    public boolean getCameraStatus() {
        return status;
    }

    @Override
    public synchronized void openCamera() {
        status = true;
        released = false;
        update();
    }

    @Override
    public synchronized void closeCamera() {
        status = false;
        update();
    }

    @Override
    public synchronized void stopCamera() {
        status = false;
        released = true;
        // Session first, then device, then surface; nulling each one lets the next openCamera go
        // through a fresh open.
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private synchronized void update() {
        if (cameraId == null) {
            return;
        }
        try {
            if (session != null) {
                // With a session open, both turning on and turning off only replace the repeating
                // request, so closeCamera keeps the camera held until stopCamera.
                builder.set(CaptureRequest.FLASH_MODE, status ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                session.setRepeatingRequest(builder.build(), null, handler);
            } else if (cameraDevice == null && !opening && status) {
                opening = true;
                cameraManager.openCamera(cameraId, deviceCallback, handler);
            }
        } catch (CameraAccessException | SecurityException e) {
            // Cleared so that a later update can try to open again.
            opening = false;
            Log.e(TAG, "update", e);
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (CameraLollipop.this) {
                opening = false;
                if (released) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                try {
                    // The capture request needs an output target; this surface exists only for
                    // that and is not shown in any view.
                    surface = new Surface(new SurfaceTexture(0));
                    builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    builder.addTarget(surface);
                    camera.createCaptureSession(Collections.singletonList(surface), sessionCallback, handler);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "createCaptureSession", e);
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Handled like an error; onError does not use the error code.
            onError(camera, 0);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            synchronized (CameraLollipop.this) {
                opening = false;
                camera.close();
                // Clearing both lets the next update with status true open the camera anew.
                cameraDevice = null;
                session = null;
            }
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            synchronized (CameraLollipop.this) {
                // The device went away while the session was being configured, through stopCamera
                // or onError, so the late session is closed instead of kept.
                if (cameraDevice == null) {
                    cameraCaptureSession.close();
                    return;
                }
                session = cameraCaptureSession;
                update();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            Log.e(TAG, "onConfigureFailed");
        }
    };
}
