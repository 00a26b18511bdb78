// Plain stand-in for Tencent's QQ sign-in SDK (com.tencent.connect.auth.QQAuth): no session is ever held.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth();
    }

    public boolean isSessionValid() {
        return false;
    }

    public void logout(Context context) {
    }
}
