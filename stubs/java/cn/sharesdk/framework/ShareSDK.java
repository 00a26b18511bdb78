// Replacement for ShareSDK (a vendor SDK that no registry serves): sharing goes through Android's own
// share, so there is nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
