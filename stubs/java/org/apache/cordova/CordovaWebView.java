// Stand-in for Apache Cordova 2.x (org.apache.cordova.CordovaWebView): a WebView whose pages reach
// the app's plugins. Built in code, or inflated through a Context that is a CordovaInterface.
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginManager;

public class CordovaWebView extends WebView {
    public PluginManager pluginManager;

    public CordovaWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A context that is not a CordovaInterface throws ClassCastException here; Cordova's view
        // only logs it.
        CordovaInterface cordova = (CordovaInterface) context;
        pluginManager = new PluginManager(this, cordova);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new CordovaChromeClient(cordova, this));
    }

    /** Runs the script in the page, on the UI thread whatever thread calls it. */
    public void sendJavascript(final String js) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + js);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    public void loadUrlIntoView(String url) {
        loadUrl(url);
    }
}
