/*
 * Implements the QQ SDK's sign-in callbacks with default handling: a completed sign-in is only
 * logged, while an error or a cancel shows a short toast in the given context.
 */
package cn.tallezo.jxgj.oauth;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** The QQ sign-in listener's base: tells the user of an error or a cancel. */
public class BaseUIListener implements IUiListener {
    private final Context context;

    public BaseUIListener(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Object response) {
        Log.d("BaseUIListener", "signed in: " + response);
    }

    @Override
    public void onError(UiError e) {
        // The toast puts a fixed prefix before the SDK's error message; a null message shows as
        // "null".
        Toast.makeText(context, "登录出错：" + e.errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(context, "已取消登录", Toast.LENGTH_SHORT).show();
    }
}
