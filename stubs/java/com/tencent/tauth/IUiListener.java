// Plain stand-in for Tencent's QQ sign-in SDK (com.tencent.tauth.IUiListener; sign-in, not rebuilt).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
