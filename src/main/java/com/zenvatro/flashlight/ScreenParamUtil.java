package com.zenvatro.flashlight;

import android.content.Context;

public class ScreenParamUtil {

    public static int GetScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // The side of the compass square: 4/5 of the screen width, so it fits in portrait.
    public static int getCompassViewWidth(Context context) {
        return GetScreenWidthPx(context) * 4 / 5;
    }
}
