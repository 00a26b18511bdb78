/*
 * Wraps a base Context and forwards every CordovaInterface method to the given cordova object,
 * while all Context behaviour comes from the base. A view created with this context can cast its
 * context to CordovaInterface and so reach the hosting screen's activity, thread pool, messages
 * and activity-result handling.
 */
package com;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

/**
 * A Context that is also a CordovaInterface, so a CordovaWebView inflated through it finds the
 * screen that hosts its plugins.
 */
public class CordovaContext extends ContextWrapper implements CordovaInterface {
    private final CordovaInterface cordova;

    /**
     * cordova must not be null, because each forwarding method dereferences it without a check.
     */
    public CordovaContext(Context base, CordovaInterface cordova) {
        super(base);
        this.cordova = cordova;
    }

    @Override
    public Activity getActivity() {
        return cordova.getActivity();
    }

    @Override
    public ExecutorService getThreadPool() {
        return cordova.getThreadPool();
    }

    @Override
    public Object onMessage(String id, Object data) {
        return cordova.onMessage(id, data);
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        cordova.startActivityForResult(command, intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        cordova.setActivityResultCallback(plugin);
    }
}
