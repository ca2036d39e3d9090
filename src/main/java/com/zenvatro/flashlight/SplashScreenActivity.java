/*
 * Shows a full-screen portrait splash layout, then about 100 ms after each resume opens
 * MainActivity and finishes itself. The wait runs on a background thread that prepares a Looper,
 * and back presses are ignored in the meantime.
 */
package com.zenvatro.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //強制直立
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //去除狀態欄
        setContentView(R.layout.activity_splash_screen);

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        Thread displayThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Both calls sit in the finally block on the worker thread, so MainActivity
                    // opens even if the sleep is interrupted.
                    startActivity(intent);
                    finish();
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }
        };
        displayThread.start();
    }
}
