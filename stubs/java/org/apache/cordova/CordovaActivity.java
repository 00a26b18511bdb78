// Stand-in for Apache Cordova 2.x (org.apache.cordova.CordovaActivity): an activity that shows its
// pages in a CordovaWebView.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class CordovaActivity extends Activity implements CordovaInterface {
    public CordovaWebView appView;
    protected CordovaPlugin activityResultCallback;
    private final Bundle properties = new Bundle();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.init(this);
    }

    public void setIntegerProperty(String name, int value) {
        // This stub keeps the property in the activity's own Bundle, whereas Cordova stores such
        // properties as extras of the activity's intent.
        properties.putInt(name, value);
    }

    public int getIntegerProperty(String name, int defaultValue) {
        return properties.getInt(name, defaultValue);
    }

    public void init() {
        CordovaWebView webView = new CordovaWebView(this);
        init(webView, new CordovaWebViewClient(this, webView), new CordovaChromeClient(this, webView));
    }

    public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient chromeClient) {
        appView = webView;
        appView.setWebViewClient(webViewClient);
        appView.setWebChromeClient(chromeClient);
        appView.setBackgroundColor(getIntegerProperty("backgroundColor", Color.BLACK));
        setContentView(appView);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    public void clearHistory() {
        appView.clearHistory();
    }

    public void sendJavascript(String statement) {
        appView.sendJavascript(statement);
    }

    public Context getContext() {
        return this;
    }

    /** Called when a page fails to load. */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // This stub returns null for every message and acts on none, whereas Cordova's activity
        // reacts to messages such as exit.
        return null;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.pluginManager.onDestroy();
        }
    }
}
