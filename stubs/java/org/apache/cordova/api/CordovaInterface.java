// Stand-in for Apache Cordova 2.x (org.apache.cordova.api.CordovaInterface): Maven Central serves only
// Cordova 10 and later, whose API differs. Written from this app's callers.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/** What a plugin needs from the screen that hosts its web view. */
public interface CordovaInterface {
    Activity getActivity();

    ExecutorService getThreadPool();

    Object onMessage(String id, Object data);

    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    void setActivityResultCallback(CordovaPlugin plugin);
}
