/*
 * Checks that launching the app opens the splash screen, which starts MainActivity and is
 * finishing by the time that start is seen.
 */
package com.zenvatro.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainActivityAndFinishes() throws Exception {
        Activity splash = Phone.launch().get();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertEquals(MainActivity.class, Phone.next(splash).get().getClass());
        // Checked only after next has idled the main looper.
        assertTrue(splash.isFinishing());
    }
}
