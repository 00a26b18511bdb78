/*
 * Keeps one first-launch flag in the private "appinfo" preferences: isStarted reads it, defaulting
 * to false, and setStarted writes true with a synchronous commit.
 */
package com;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppInfo {
    public static String FILE_NAME = "appinfo";

    public static String IS_STARTED = "started";

    //是否第一次启动 false:第一次启动;true:已经启动过
    public static boolean isStarted(Context context) {
    	SharedPreferences shared = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return shared.getBoolean(IS_STARTED, false);
    }

    public static void setStarted(Context context) {
        SharedPreferences shared = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        shared.edit().putBoolean(IS_STARTED, true).commit();
    }
}
