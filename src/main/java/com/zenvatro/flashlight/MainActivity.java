/*
 * Drives a portrait screen that combines a flashlight toggle and a strobe with a rotating compass
 * dial. Touches on the bottom button and the strobe seek bar call this class's own CameraInterface
 * methods. Those methods update the bulb image and forward to a backend chosen in
 * initCameraInterface. Compass readings arrive from MainModel as Handler messages and become dial
 * rotations and accuracy icons. onResume sets up the sensors and the backend once per start cycle,
 * and onStop and onDestroy tear them down through destroy_2, whose isDestroyed flag also makes
 * late messages and openCamera calls do nothing.
 */
package com.zenvatro.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.zenvatro.flashlight.activity.AccuraceActivity;
import com.zenvatro.flashlight.activity.SetupActivity;

public class MainActivity extends AppCompatActivity implements CameraInterface {

    private static String TAG = "MainActivity";

    private ImageView imageViewCompass;
    private ImageView flashlightButtonLight;
    private ImageButton buttonAccuracy;

    private ImageButton flashlightButton;

    private MainModel mainModel;

    private SeekBar seekBarStrobe;

    private int languageID = 0;

    private CompassAssistant compassAssistant;

    /**
     * Backend that actually drives the flash. It stays null until initCameraInterface runs, and
     * toBeforeStop resets it to null so that the next onResume builds a fresh one.
     */
    private CameraInterface cameraInterface;

    /**
     * Set by destroy_2 and cleared by onResume. While it is true, the handler drops messages and
     * openCamera leaves the flash and the bulb image alone.
     */
    private boolean isDestroyed = false;

    /**
     * Keeps onResume's setup from repeating on a resume that follows only onPause. destroy_2
     * clears it, so the setup runs again after a stop.
     */
    private boolean isonResume = false;
    private static final int REQUEST_CAMERA = 1;

    /**
     * True once camera permission is known to be held. The flashlight button swallows every touch
     * until then.
     */
    private boolean isPermissions = false;

    /**
     * Start angle of the next dial animation, which is where the previous animation ended.
     */
    private int currentDegree = 0;

    private int nextDegree = 0;

    private AdView mAdView;

    // 閃光燈用的執行緒
    private Thread mThread;

    // 閃光燈間隔頻率
    private int StrobeValue = 0;

    //用handler形式從model傳遞
    public Handler mHandler = new Handler() {
        // Runs on the UI thread because the handler is created with the activity. A what of 0
        // carries a heading in arg2 and a what of 1 carries an accuracy in arg1; other codes are
        // ignored.
        public void handleMessage(Message msg) {


            // MainModel posts from worker threads, so messages can still arrive after onStop; they
            // are dropped so a stopped screen's views are not touched.
            if (isDestroyed) {
                return;
            }

            if (msg.what ==0) {
                onNewSmoothedDegreesToNorth(msg.arg2);
            }else if(msg.what ==1) {
                Log.i(TAG, "msg.what == 1");
                onAccuracyChange(msg.arg1);
            }
        }
    };

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        setContentView(R.layout.activity_layout);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 強制直立
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 此句代碼調用了setContentView方法之後纔有效
        // 语系
        languageID = MyContextWrapper.getLanguageCode(this);
        // Starts the ad SDK and then loads a banner. mAdView is later paused, resumed and
        // destroyed along with the activity.
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        mAdView =this.findViewById(R.id.adView);
        AdRequest.Builder adRequest =  new AdRequest.Builder();
        mAdView.loadAd(adRequest.build());

        // The result is only logged; the flashlight button is wired up either way.
        boolean isSupport = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        Log.i(TAG, "檢測是否具有手電筒功能" + isSupport);

        // This one width sizes the square compass area, the back strip (a tenth of its height),
        // the flashlight button (8/14 of it) and the seek bar. For example, a width of 700 gives a
        // 70 px strip and a 400 px button.
        int compassViewWidth = ScreenParamUtil.getCompassViewWidth(this);
        mainModel = new MainModel(this);

        RelativeLayout layoutFull = this.findViewById(R.id.relativelayoutcompass);
        layoutFull.setLayoutParams(new LinearLayout.LayoutParams(compassViewWidth, compassViewWidth));

        ImageView imageBack = this.findViewById(R.id.imageback);
        imageBack.setLayoutParams(new LinearLayout.LayoutParams(
                ScreenParamUtil.GetScreenWidthPx(this),
                compassViewWidth / 10));


        LinearLayout linearCompassButton = this.findViewById(R.id.lin_compassbutton);
        // 指南針view
        imageViewCompass = this.findViewById(R.id.imagecompass);

        // 閃光燈燈泡
        flashlightButtonLight = this.findViewById(R.id.imagelight);

        // 底部手電筒按鈕
        flashlightButton = this.findViewById(R.id.button_compass);
        LinearLayout.LayoutParams layoutFlashlight = new LinearLayout.LayoutParams(compassViewWidth * 8 / 14, compassViewWidth * 8 / 14);
        flashlightButton.setLayoutParams(layoutFlashlight);

        // A touch listener is used instead of a click so the pressed image (e02 or e04) shows on
        // ACTION_DOWN and the resting image (e01 for off, e03 for on) shows on ACTION_UP.
        flashlightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isPermissions) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // While a strobe thread runs, a press stops the strobe and turns the
                            // flash off rather than toggling it.
                            if (mThread != null) {// 開啟閃光燈中
                                initLight();
                                flashlightButton.setImageResource(R.drawable.e02);
                            } else { // 開關狀態
                                // With no backend yet, a press does nothing, though ACTION_UP
                                // still resets the image to e01.
                                if (cameraInterface != null) {
                                    if (!getCameraStatus()) {
                                        flashlightButton.setImageResource(R.drawable.e04);
                                        openCamera();
                                    } else {
                                        flashlightButton.setImageResource(R.drawable.e02);
                                        closeCamera();
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (cameraInterface != null) {
                                if (!getCameraStatus()) {
                                    flashlightButton.setImageResource(R.drawable.e01);
                                } else {
                                    flashlightButton.setImageResource(R.drawable.e03);
                                }
                            } else {
                                flashlightButton.setImageResource(R.drawable.e01);
                            }
                            break;
                    }
                }
                // Returning true consumes the whole gesture, so ACTION_UP is delivered to this
                // listener too.
                return true;
            }

        });

        // 底下佈局的設定按鈕
        ImageButton buttonSetup = this.findViewById(R.id.button_setup);
        buttonSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            //跳轉至設定畫面
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SetupActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        // 指南針的accuracy button
        buttonAccuracy = this.findViewById(R.id.button_accuracy);
        buttonAccuracy.setOnClickListener(new View.OnClickListener() {
            @Override
                    //跳轉到class accuraceactivity
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, AccuraceActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        seekBarStrobe = this.findViewById(R.id.seekbar_strobe);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                compassViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        seekBarStrobe.setLayoutParams(params1);

        seekBarStrobe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Grabbing the bar first stops any running strobe and switches the flash off, so
                // at most one strobe thread exists at a time.
                initLight();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Higher progress gives shorter on and off phases: progress 1 gives 500 ms each
                // and progress 5 gives 100 ms. Progress 0 leaves the strobe stopped.
                StrobeValue = (6 - seekBar.getProgress()) * 100;
                if (seekBar.getProgress() != 0) {
                    mThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The loop continues only while mThread still refers to this
                                // thread. initLight interrupts the thread and nulls the field,
                                // which ends the loop either through InterruptedException during a
                                // sleep or through this check.
                                while (mThread == Thread.currentThread()) {
                                    // Called on the worker thread. openCamera and closeCamera post
                                    // their view changes to the UI thread and call the backend
                                    // directly.
                                    openCamera();
                                    Thread.sleep(StrobeValue);
                                    closeCamera();
                                    Thread.sleep(StrobeValue);
                                }
                            } catch (InterruptedException e) {
                                Log.d(TAG, "Flasher interrupted");
                            }
                        }
                    });
                    mThread.start();
                }
            }
        });
    }

    //把閃光燈UI轉成off
    private void initLight() {
        // Stops a running strobe by interrupting it and then joining it. The join is retried if
        // the calling thread is itself interrupted, so the worker has finished before the flash is
        // switched off below.
        if (mThread != null) {
            boolean retry = true;
            while (retry) {
                try {
                    mThread.interrupt();
                    mThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            mThread = null;
            if (seekBarStrobe != null) {
                // Moving the bar back to 0 keeps it in step with the stopped strobe.
                seekBarStrobe.setProgress(0);
            }
        }
        closeCamera();
        flashlightButton.setImageResource(R.drawable.e01);
    }

    public void requestCameraPermission() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_CAMERA.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "取得權限，進行檔案存取");

                    isPermissions = true;
                    // Permission granted after onResume means the backend may still be missing, so
                    // it is built here.
                    initCameraInterface();
                } else {
                    Log.i(TAG, "使用者拒絕權限，停用檔案存取功能");
                    // A refusal shows a dialog that cannot be dismissed and whose only button
                    // requests permission again, looping until the user grants it.
                    alertDialogPermission();
                }
                return;
        }
    }

    public void alertDialogPermission() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.string_alert_message_permission);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.string_item_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCameraPermission();
            }
        });
        builder.create().show();
    }

    //跟據安卓版本去判斷哪種方式去開啟手電筒
    public void initCameraInterface() {
        // Builds the backend only when none exists. On API 23 and up it picks CameraMarshmallow
        // and hides the strobe bar. Below that it picks CameraLollipop when hasCamera2 is true and
        // CameraOneSingle otherwise.
        if (cameraInterface == null) {
            Log.i(TAG, "init() cameraInterface == null");
            // Build.VERSION_CODES.M == API23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 手機版本,API>=23 的camera
                seekBarStrobe.setVisibility(View.INVISIBLE);
                Log.i(TAG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                cameraInterface = new CameraMarshmallow(this);
                return;
            } else {
                if (!hasCamera2(this)) {
                    cameraInterface = new CameraOneSingle(this);
                    return;
                } else {
                    cameraInterface = new CameraLollipop(this);
                    return;
                }
            }
        }
    }

    // 所有相機都不是LEGACY等級才算支援camera2
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasCamera2(Context context) {
        // Returns false for a null context, a version before Lollipop, an empty camera list, a
        // blank camera id, any camera at LEGACY level, or any Throwable from the camera service.
        // Otherwise it returns true, and the loop stops at the first camera that fails.
        if (context == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        try {
            CameraManager mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] idList = mCameraManager.getCameraIdList();
            boolean supported = true;
            if (idList.length == 0) { supported = false; }
            else for (final String str : idList) {
                if (str == null || str.trim().isEmpty()) { supported = false; break; }
                final CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(str);
                supported &= characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                        != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                if (!supported) { break; }}
            return supported;
        } catch (Throwable ignore) { return false; } }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Copies the base context's full configuration, already wrapped by MyContextWrapper in
        // attachBaseContext, into the override while keeping only the override's own uiMode.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language code before the activity loads any
        // resources. The local variable shadows the languageID field.
        int languageID = MyContextWrapper.getLanguageCode(newBase);
        Log.d(TAG, String.valueOf(languageID));
        super.attachBaseContext(MyContextWrapper.wrap(newBase, languageID));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyContextWrapper.wrap(this,MyContextWrapper.getLanguageCode(this));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart()");
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart()");
        // Below Lollipop, or when permission is already granted, permission counts as held.
        // Otherwise it is requested on each start, and a grant is recorded in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.i("initPermission", "未取得權限，向使用者要求允許權限");
            requestCameraPermission();
        } else {
            isPermissions = true;
        }
        // Logs the native heap size in MiB, which is the byte count divided by 1048576.
        Log.i(TAG, "AAA    onStart>> "+ Debug.getNativeHeapSize()/1048576L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "SSS onResume()");
        if (mAdView != null) {
            mAdView.resume();
        }
        // Cleared here so that handler messages and openCamera take effect again after a stop.
        isDestroyed = false;
        if (!isonResume) {
            isonResume = true;
            compassAssistant = new CompassAssistant(this);
            boolean hasAccelerometer = (compassAssistant.getAccelerometer() != null);
            boolean hasMagnetometer = (compassAssistant.getMagnetometer() != null);

            // A heading needs both sensors. Without either one, the dial and the accuracy button
            // are hidden and the assistant is dropped.
            if (hasAccelerometer & hasMagnetometer) { // 假如有加速度計和磁力計
                compassAssistant.addListener(mainModel); // 一定要在start之前
                compassAssistant.start();
                // Shows the starting accuracy right away and primes MainModel with it, so
                // MainModel reports only later changes.
                onAccuracyChange(compassAssistant.getCurrentAccuracy());
                mainModel.setAccuracy(compassAssistant.getCurrentAccuracy());
            } else { // 沒有加速度計或磁力計
                imageViewCompass.setVisibility(View.INVISIBLE);
                buttonAccuracy.setVisibility(View.INVISIBLE);
                if (compassAssistant != null) {
                    compassAssistant = null;
                }
            }
            if (flashlightButton != null) {
                flashlightButton.setImageResource(R.drawable.e01);
            }

            if (flashlightButtonLight != null) {
                flashlightButtonLight.setVisibility(View.INVISIBLE);
            }
            // toBeforeStop dropped the previous backend, so each start cycle builds a new one
            // here.
            initCameraInterface();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
        Log.i(TAG, "onPause()");
    }

    private void toBeforeStop() {
        // Performs the same strobe shutdown as initLight, then stops the backend and drops it.
        if (mThread != null) {
            boolean retry = true;
            while (retry) {
                try {
                    mThread.interrupt();
                    mThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            mThread = null;
            if (seekBarStrobe != null) {
                seekBarStrobe.setProgress(0);
            }
        }
        if (cameraInterface != null) {
            cameraInterface.stopCamera();
            cameraInterface = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop()");
        // Teardown runs on stop, so the flash, the strobe thread and the sensors are released
        // whenever the screen is hidden.
        destroy_2();
    }

    /***
     * 自定義的  destroy()
     */
    private void destroy_2() {
        Log.i(TAG, "destroy()");
        // Makes the call from onDestroy a no-op when onStop already ran. Clearing isonResume below
        // lets the next onResume redo its setup.
        if (isDestroyed) {
            return;
        }
        isonResume = false;
        isDestroyed = true;
        toBeforeStop();
        if (compassAssistant != null) {
            compassAssistant.stop();
            compassAssistant.removeListener(mainModel);}
    }

    @Override
    protected void onDestroy() {
        destroy_2();
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
    }

    // Callbacks from MainModel.
    public void onNewSmoothedDegreesToNorth(float degrees) {
        // Rotates the dial about its centre from the last end angle to the new heading over 210
        // ms, and the fill-after setting holds the end pose. For example, going from 30 to 45
        // turns the dial 15 degrees, and 45 becomes the next start angle.
        nextDegree = (int) degrees;
        RotateAnimation ra = new RotateAnimation(currentDegree, nextDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(210);
        ra.setFillAfter(true);
        imageViewCompass.startAnimation(ra);
        currentDegree = nextDegree;
    }

    public void onAccuracyChange(int accuracy) {
        // Picks one of three icons: high, medium, or any other status, which covers low.
        if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            buttonAccuracy.setImageResource(R.drawable.button_accuracy3);
        } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            buttonAccuracy.setImageResource(R.drawable.button_accuracy2);
        } else { // SensorManager.SENSOR_STATUS_ACCURACY_LOW ||
            buttonAccuracy.setImageResource(R.drawable.button_accuracy1);
        }
    }

    @Override
    public boolean getCameraStatus() {
        // Delegates to the backend. The touch listener checks cameraInterface for null before
        // calling this.
        return cameraInterface.getCameraStatus();
    }

    @Override
    public void openCamera() {
        Log.i(TAG, "openCamera() openCamera");
        // After destroy_2, both the bulb image and the flash stay off. The view change is posted
        // with runOnUiThread, so the strobe thread can call this method.
        if (!isDestroyed) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (flashlightButtonLight != null) {
                        flashlightButtonLight.setVisibility(View.VISIBLE);
                    }
                }
            });
            cameraInterface.openCamera();
        }
    }

    @Override
    public void closeCamera() {
        Log.i(TAG, "closeCamera() closeCamera");
        // Unlike openCamera, this method has no isDestroyed check, so it still switches the flash
        // and the bulb image off.
        runOnUiThread(new Runnable() {
            public void run() {
                if (flashlightButtonLight != null) {
                    flashlightButtonLight.setVisibility(View.INVISIBLE);
                }
            }
        });
        cameraInterface.closeCamera();
    }

    @Override
    public void stopCamera() {
        cameraInterface.stopCamera();
    }
}
