/*
 * Builds MainActivity on an emulated phone with a camera and reads the torch back from the shadow
 * camera manager. The tests cover the camera permission flow, the button's press and release
 * images and the light view, strobe blinking driven by the seek bar, and turning off when the
 * activity stops. The last test switches CameraOneSingle and CameraLollipop on their own.
 */
package com.zenvatro.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

    private CameraManager cameraManager;

    @Before
    public void addCamera() {
        // Added before each test; torch() reads the state of this manager.
        cameraManager = Phone.addCamera();
    }

    private boolean torch() {
        // Torch mode of camera id 0 as the shadow camera manager records it.
        return shadowOf(cameraManager).getTorchMode("0");
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and up times are equal and the touch point is (0, 0); idling the main looper runs
        // posted work before the next assert.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void assertImage(ImageButton button, int drawable) {
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static ActivityController<MainActivity> startGranted() {
        // Granted before the activity is built.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void permissionIsAskedUntilGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Two ways to deny: an explicit PERMISSION_DENIED and an empty results array, which the
        // platform sends when the request is interrupted. Each must show the same non-cancelable
        // dialog, whose positive button asks again.
        for (int[] denied : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.string_alert_message_permission), shadowOf(dialog).getMessage().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The assignment inside the assert keeps the new request for the next round and for
            // the grant below.
            assertNotSame(request, request = shadowOf(activity).getLastRequestedPermission());
        }
        ImageButton button = activity.findViewById(R.id.button_compass);
        touch(button, MotionEvent.ACTION_DOWN);
        // Without the permission a press leaves the released-off image e01.
        assertImage(button, R.drawable.e01);

        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(torch());
    }

    @Test
    public void buttonTurnsTheTorchOnAndOffAndStopTurnsItOff() {
        ActivityController<MainActivity> controller = startGranted();
        MainActivity activity = controller.get();
        ImageButton button = activity.findViewById(R.id.button_compass);
        View light = activity.findViewById(R.id.imagelight);

        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(torch());
        // Image cycle: e04 pressed while turning on, e03 released with the light on, e02 pressed
        // while turning off, e01 released with the light off; the light view is visible only while
        // on.
        assertImage(button, R.drawable.e04);
        touch(button, MotionEvent.ACTION_UP);
        assertImage(button, R.drawable.e03);
        assertEquals(View.VISIBLE, light.getVisibility());

        touch(button, MotionEvent.ACTION_DOWN);
        assertFalse(torch());
        assertImage(button, R.drawable.e02);
        touch(button, MotionEvent.ACTION_UP);
        assertImage(button, R.drawable.e01);
        assertEquals(View.INVISIBLE, light.getVisibility());

        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(torch());
        // Pausing and stopping the activity turns the torch off.
        controller.pause().stop();
        assertFalse(torch());
    }

    private int torchChangesWithin(long millis) throws InterruptedException {
        int changes = 0;
        boolean last = torch();
        // Polls every 5 ms of wall-clock time and counts each flip of the torch state.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (torch() != last) {
                last = !last;
                changes++;
            }
        }
        return changes;
    }

    @Test
    public void strobeBlinksUntilTheBarOrTheButtonIsTouched() throws Exception {
        MainActivity activity = startGranted().get();
        SeekBar bar = activity.findViewById(R.id.seekbar_strobe);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress 5 and 4 must give at least three flips in a second, and 0 none at all. The
        // strobe at 4 is ended by a button press, the others by touching the bar; afterwards the
        // torch stays off with no flip in 300 ms.
        for (int progress : new int[]{5, 4, 0}) {
            listener.onStartTrackingTouch(bar);
            bar.setProgress(progress);
            listener.onStopTrackingTouch(bar);
            int changes = torchChangesWithin(1000);
            if (progress == 0) {
                assertEquals(0, changes);
            } else {
                assertTrue("torch changes: " + changes, changes >= 3);
            }
            if (progress == 4) {
                touch(activity.findViewById(R.id.button_compass), MotionEvent.ACTION_DOWN);
            } else {
                listener.onStartTrackingTouch(bar);
            }
            assertEquals(0, torchChangesWithin(300));
            assertFalse(torch());
        }
    }

    @Test
    public void olderCameraClassesSwitchTheLight() {
        // CameraOneSingle switches at once; idling the main looper lets CameraLollipop's open and
        // session callbacks, posted to its main-looper handler, run before the status is checked.
        // stopCamera releases each camera before the next round.
        for (CameraInterface camera : new CameraInterface[]{new CameraOneSingle(Phone.app()), new CameraLollipop(Phone.app())}) {
            camera.openCamera();
            ShadowLooper.idleMainLooper();
            assertTrue(camera.getCameraStatus());
            camera.closeCamera();
            assertFalse(camera.getCameraStatus());
            camera.stopCamera();
        }
    }
}
