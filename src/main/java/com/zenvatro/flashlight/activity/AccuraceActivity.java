/*
 * Shows the calibration layout in the stored language, and its close button finishes the activity.
 */
package com.zenvatro.flashlight.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenvatro.flashlight.MyContextWrapper;
import com.zenvatro.flashlight.R;

/**
 * How to calibrate the compass, and a button that closes the screen.
 */
public class AccuraceActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale must be in place before onCreate inflates the layout, so the wrapped context
        // is attached here.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, MyContextWrapper.getLanguageCode(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accurace);
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
