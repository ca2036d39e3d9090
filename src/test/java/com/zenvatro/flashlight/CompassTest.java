/*
 * Feeds hand-made sensor events with chosen field vectors through Robolectric's shadow sensor
 * manager into the real CompassAssistant. The assertions read back the compass image's rotation
 * animation, the accuracy button's drawable, the messages MainModel posts to the activity's
 * handler, and the smoothed headings a listener sees.
 */
package com.zenvatro.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;

import com.zenvatro.flashlight.activity.AccuraceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    private Sensor accelerometer;
    private Sensor magnetometer;

    private void addSensors() {
        accelerometer = Phone.addSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = Phone.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /** A phone lying flat, once its compass has started. */
    private MainActivity startWithSensors() {
        addSensors();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gravity along z only: the phone lies flat, face up. The magnetometer reading comes later
        // through sendHeading, so no heading is produced yet.
        send(accelerometer, 0, 0, 9.81f);
        return activity;
    }

    /** The compass image must turn by degreesToNorth to point north. */
    private void sendHeading(double degreesToNorth) throws InterruptedException {
        double radians = Math.toRadians(degreesToNorth);
        // A horizontal field of length 20 plus a downward part; for a flat phone this makes
        // CompassAssistant's degrees to north equal the argument. For 90 the values are (20, 0,
        // -40): the azimuth is -90, and (360 + 90) % 360 = 90.
        send(magnetometer, (float) (20 * Math.sin(radians)), (float) (20 * Math.cos(radians)), -40);
        Phone.settle();
    }

    private static void send(Sensor sensor, float... values) {
        shadowOf(Phone.sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** The compass image's turn at the start (0) or the end (1) of its animation. */
    private static double turn(View compass, int end) {
        Animation animation = compass.getAnimation();
        Transformation transformation = new Transformation();
        // With the start time at 0, asking for time 0 or for the full duration gives the first or
        // the last frame.
        animation.setStartTime(0);
        animation.getTransformation(end * animation.getDuration(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // For a pure rotation MSCALE_X is the cosine and MSKEW_Y the sine, so atan2 gives the
        // angle from -180 to 180.
        return Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    @Test
    public void compassImageTurnsWithTheHeading() throws Exception {
        View compass = startWithSensors().findViewById(R.id.imagecompass);
        sendHeading(90);
        assertEquals(90, turn(compass, 1), 1.5);
        sendHeading(180);
        // A new heading starts its animation where the last one ended, at 90, and ends at 135
        // rather than at 180.
        assertEquals(90, turn(compass, 0), 1.5);
        assertEquals(135, turn(compass, 1), 1.5);
    }

    @Test
    public void withoutEitherSensorCompassAndAccuracyAreHidden() {
        // Each sensor alone in turn; it is removed after its round so the next round has only the
        // other one.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor only = Phone.addSensor(type);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.imagecompass).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_accuracy).getVisibility());
            shadowOf(Phone.sensorManager()).removeSensor(only);
        }
    }

    @Test
    public void accuracyShowsOnItsButtonAndOpensTheAccuracyScreen() throws Exception {
        MainActivity activity = startWithSensors();
        ImageButton button = activity.findViewById(R.id.button_accuracy);
        // The first listener registered with the sensor manager is taken as the compass assistant
        // and told of accuracy changes directly.
        SensorEventListener compassAssistant = shadowOf(Phone.sensorManager()).getListeners().get(0);
        // Each accuracy level paired with the drawable the button must show for it.
        int[][] shown = {{SensorManager.SENSOR_STATUS_ACCURACY_HIGH, R.drawable.button_accuracy3},
                {SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, R.drawable.button_accuracy2},
                {SensorManager.SENSOR_STATUS_ACCURACY_LOW, R.drawable.button_accuracy1}};
        for (int[] accuracyAndImage : shown) {
            compassAssistant.onAccuracyChanged(magnetometer, accuracyAndImage[0]);
            Phone.settle();
            assertEquals(accuracyAndImage[1], shadowOf(button.getDrawable()).getCreatedFromResId());
        }

        button.performClick();
        // The click starts AccuraceActivity, and its close button then finishes it.
        Activity screen = Phone.next(activity).get();
        assertEquals(AccuraceActivity.class, screen.getClass());
        screen.findViewById(R.id.button_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void modelDropsRepeatsAndJitter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> forwarded = new ArrayList<>();
        // Swapped in so each message MainModel posts is recorded as arg1 to arg2.
        activity.mHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                forwarded.add(msg.arg1 + " to " + msg.arg2);
            }
        };
        MainModel model = new MainModel(activity);
        for (float degrees : new float[]{10, 10.4f, 11, 10, 12}) {
            model.onNewSmoothedDegreesToNorth(degrees);
            Phone.settle();
        }
        // The model starts from 0; 10.4 and the step back from 11 to 10 send nothing, and each
        // pair begins at the last value sent.
        assertEquals(List.of("0 to 10", "10 to 11", "11 to 12"), forwarded);
    }

    @Test
    public void smoothingHoldsAtNorth() throws Exception {
        addSensors();
        CompassAssistant compassAssistant = new CompassAssistant(Phone.app());
        List<Float> smoothed = new ArrayList<>();
        // A MainModel with no activity, used only as a listener; the override records each
        // smoothed heading.
        compassAssistant.addListener(new MainModel(null) {
            public void onNewSmoothedDegreesToNorth(float degrees) {
                smoothed.add(degrees);
            }
        });
        compassAssistant.start();
        send(accelerometer, 0, 0, 9.81f);
        for (int i = 0; i < 12; i++) {
            // Twelve headings alternating 359 and 1 must all smooth to within 1.5 degrees of
            // north; averaging the degrees themselves would give about 180.
            sendHeading(i % 2 == 0 ? 359 : 1);
        }
        assertEquals(12, smoothed.size());
        for (float degrees : smoothed) {
            assertTrue("smoothed " + degrees, degrees < 1.5 || degrees > 358.5);
        }
    }
}
