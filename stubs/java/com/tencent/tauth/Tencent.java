// Plain stand-in for Tencent's QQ sign-in SDK (com.tencent.tauth.Tencent; sign-in, not rebuilt):
// QQ can't be reached here, so a sign-in answers at once with an error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

public class Tencent {
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int loginWithOEM(Activity activity, String scope, IUiListener listener, String registerChannel,
            String installChannel, String businessId) {
        listener.onError(new UiError(-1, "QQ登录不可用", null));
        return -1;
    }

    public void logout(Context context) {
    }
}
