// Plain stand-in for Baidu Mobile Statistics (analytics, not rebuilt): keeps what it was told.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    /** The screen last resumed (null once it paused) and the page last started. */
    public static Context resumed;
    public static String page;

    public static void onResume(Context context) {
        resumed = context;
    }

    public static void onPause(Context context) {
        if (resumed == context) {
            resumed = null;
        }
    }

    public static void onPageStart(Context context, String name) {
        page = name;
    }

    public static void onPageEnd(Context context, String name) {
        if (name != null && name.equals(page)) {
            page = null;
        }
    }
}
