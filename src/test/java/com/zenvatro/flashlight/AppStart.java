/*
 * Gives the emulated phone both compass sensors and a camera, launches the app, follows it from
 * the first activity to the one shown next, and prints that screen's content view tree.
 */
package com.zenvatro.flashlight;

import android.app.Activity;
import android.hardware.Sensor;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone would (README: mvn test -Dtest=AppStart) and prints the screen it
 * shows. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone.addSensor(Sensor.TYPE_ACCELEROMETER);
        Phone.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Phone.addCamera();
        Activity splash = Phone.launch().get();
        System.out.println("started: " + splash.getClass().getName());
        Activity screen = Phone.next(splash).get();
        System.out.println("on screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Views without an id print an empty id.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Anything neither visible nor invisible is printed as gone.
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + " " + visibility);
        // Depth first, each level indented two spaces more than its parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
