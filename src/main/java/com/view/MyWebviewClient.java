package com.view;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** The Cordova tab's client: a load error sends the handler (what -1) the error page for url. */
public class MyWebviewClient extends WebViewClient {
    public String url;
    public Handler handler;

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            // Example: url "a.html?x=1" gives error.html?url=a.html%23_%23_%23x%3D1. url and
            // handler must be set before a load fails; failingUrl is not used.
            String errUrl = "file:///android_asset/www/statichtml/error.html?url="
                    + URLEncoder.encode(url.replace("?", "#_#_#"), "utf-8");
            handler.sendMessage(handler.obtainMessage(-1, errUrl));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
