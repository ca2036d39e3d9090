/*
 * Receives compass callbacks from CompassAssistant and relays heading and accuracy changes to
 * MainActivity as Handler messages. Each message is posted from a short-lived thread, with what 0
 * carrying the heading in arg2 and what 1 carrying the accuracy in arg1. The activity's handler
 * decodes them on the UI thread. Repeated headings and back-and-forth jitter are filtered out
 * first, and accuracy is sent only when it differs from the stored value, which the activity
 * primes through setAccuracy.
 */
package com.zenvatro.flashlight;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class MainModel implements CompassAssistant.CompassAssistantListener {

	private static String TAG = "MainModel";

	private float xAngle = 0;
	private float yAngle = 0;
	private MainActivity mainActivity;

	private int nextDegree = 0;
	private int currentDegree = 0;
	/**
	 * Starts at 9, so the first reported accuracy counts as a change unless setAccuracy primes it
	 * first.
	 */
	private int accuracy = 9;

	private int degrees = 0;

	/**
	 * The last three forwarded headings, oldest first, used by the jitter check.
	 */
	private int[] mDegree = new int[3];

	private Bitmap bitmapButton;

	public MainModel(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		mDegree[0] = 0;
		mDegree[1] = 0;
		mDegree[2] = 0;
	}

	//測變化轉出時的角度 按照degress去改變角度
	@Override
	public void onNewSmoothedDegreesToNorth(float degrees_float) {
		final Handler mHandler =  mainActivity.mHandler;
		final int degrees_temp = (int) degrees_float;
		Log.i(TAG,"onNewDegreesToNorth degrees_temp"+ degrees_temp);
		// An unchanged heading is dropped before it enters the history.
		if (currentDegree == degrees_temp) {
			return;
		}
		mDegree[0] = mDegree[1];
		mDegree[1] = mDegree[2];
		mDegree[2] = degrees_temp;
		// A reading equal to the one two steps back is skipped as jitter, e.g. 10, 11, 10.
		if (mDegree[0] == mDegree[2]) {
			return;
		}
		int currentDegree_temp = nextDegree;
		Thread t = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.arg1 = currentDegree_temp;
				msg.arg2 = degrees_temp;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		});
		t.start();
		currentDegree = degrees_temp;
		nextDegree = degrees_temp;
	}

	@Override
	public void onNewDegreesToNorth(float degrees_float) {
	}

	@Override
	public void onNewXyz(float x, float y, float z) {

	}

	//accuracy有改變就會呼叫
	//傳值到main的handlemassage
	@Override
	public void onAccuracyChange(int accuracy_temp) {
		if (this.accuracy != accuracy_temp) {
			this.accuracy = accuracy_temp;
			final Handler mHandler =  mainActivity.mHandler;
			if(mHandler != null) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.arg1 = accuracy_temp;
						msg.what = 1;
						mHandler.sendMessage(msg);
					}
				});
				t.start();
			}
		}
	}

	@Override
	public void onCompassStarted() {

	}

	@Override
	public void onCompassStopped() {

	}

	public int getAccuracy() {

		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

}
