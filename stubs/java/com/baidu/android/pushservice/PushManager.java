// Plain stand-in for Baidu's push service (not rebuilt): keeps the key it was started with.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static String apiKey;

    public static boolean isConnected(Context context) {
        return apiKey != null;
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        PushManager.apiKey = apiKey;
    }
}
