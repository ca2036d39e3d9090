/*
 * onSensorChanged keeps the latest reading of each sensor. Once both exist and give a rotation
 * matrix, it derives the azimuth, turns it into degrees to north, smooths that through the two
 * moving averages and sends raw, smoothed and azimuth-pitch-roll values to every listener, in that
 * order for each listener. start registers for both sensors at game rate and stop unregisters, and
 * each then tells the listeners. Only the magnetometer's accuracy is kept and passed on.
 */
package com.zenvatro.flashlight;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the accelerometer and the magnetometer, works out the heading and tells its listeners.
 * "Degrees to north" is the turn that points the compass image north.
 */
public class CompassAssistant implements SensorEventListener {

    public interface CompassAssistantListener {
        void onNewDegreesToNorth(float degrees);

        void onNewSmoothedDegreesToNorth(float degrees);

        void onNewXyz(float x, float y, float z);

        void onAccuracyChange(int accuracy);

        void onCompassStarted();

        void onCompassStopped();
    }

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    /**
     * Kept in adding order; the same listener added twice is called twice.
     */
    private final List<CompassAssistantListener> listeners = new ArrayList<>();

    // The heading is smoothed on the circle: sine and cosine are averaged apart, so 359 and 1 give 0, not 180.
    private final MovingAverageList sines = new MovingAverageList();
    private final MovingAverageList cosines = new MovingAverageList();

    /**
     * Latest copies of each sensor's values; null until that sensor has reported once.
     */
    private float[] gravity;
    private float[] geomagnetic;
    private int currentAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    public CompassAssistant(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor gives null when the device has no such sensor.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public Sensor getAccelerometer() {
        return accelerometer;
    }

    public Sensor getMagnetometer() {
        return magnetometer;
    }

    public int getCurrentAccuracy() {
        return currentAccuracy;
    }

    public void addListener(CompassAssistantListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CompassAssistantListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        for (CompassAssistantListener listener : listeners) {
            listener.onCompassStarted();
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        for (CompassAssistantListener listener : listeners) {
            listener.onCompassStopped();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Cloned because the framework may reuse the event and its values array.
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        float[] rotation = new float[9];
        float[] orientation = new float[3];
        // No heading until both sensors have reported; getRotationMatrix returns false when the
        // readings give no usable matrix, and the event is then dropped.
        if (gravity == null || geomagnetic == null
                || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        SensorManager.getOrientation(rotation, orientation);
        // getOrientation gives the azimuth in radians between -π and π, so azimuth here runs from
        // -180 to 180.
        float azimuth = (float) Math.toDegrees(orientation[0]);
        // Turns the azimuth into a turn from 0 up to 360: azimuth 90 gives 270, -90 gives 450 %
        // 360 = 90, and 0 gives 0.
        float degreesToNorth = (360 - azimuth) % 360;
        double radians = Math.toRadians(degreesToNorth);
        float sine = sines.addAndGetAverage((float) Math.sin(radians));
        float cosine = cosines.addAndGetAverage((float) Math.cos(radians));
        // atan2 of the averaged sine and cosine gives -180 to 180; adding 360 and taking % 360
        // maps it back, so -90 becomes 270.
        float smoothed = (float) ((Math.toDegrees(Math.atan2(sine, cosine)) + 360) % 360);
        for (CompassAssistantListener listener : listeners) {
            listener.onNewDegreesToNorth(degreesToNorth);
            listener.onNewSmoothedDegreesToNorth(smoothed);
            // The azimuth as computed above, then pitch and roll converted from radians.
            listener.onNewXyz(azimuth, (float) Math.toDegrees(orientation[1]), (float) Math.toDegrees(orientation[2]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            currentAccuracy = accuracy;
            for (CompassAssistantListener listener : listeners) {
                listener.onAccuracyChange(accuracy);
            }
        }
    }
}
