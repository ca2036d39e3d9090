package com.zenvatro.flashlight;

/**
 * The flashlight as MainActivity drives it; one implementation per camera API.
 */
public interface CameraInterface {

    // True while the light is on.
    boolean getCameraStatus();

    void openCamera();

    void closeCamera();

    // Turns the light off and releases the camera.
    void stopCamera();
}
