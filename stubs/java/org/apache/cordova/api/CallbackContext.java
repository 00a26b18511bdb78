// Stand-in for Apache Cordova 2.x (org.apache.cordova.api.CallbackContext): sends a plugin's answer
// to the page that called it.
package org.apache.cordova.api;

import android.util.Log;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /** Runs the page's callback for this call; after a result without keepCallback the call is done. */
    public void sendPluginResult(PluginResult result) {
        synchronized (this) {
            if (finished) {
                Log.w("CallbackContext", "a second answer to " + callbackId + " is dropped");
                return;
            }
            finished = !result.keepCallback;
        }
        boolean ok = result.status == PluginResult.Status.OK || result.status == PluginResult.Status.NO_RESULT;
        // This stub sends the callback straight through sendJavascript, whereas Cordova queues it
        // in the web view's native-to-page bridge.
        webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + ok + ","
                + result.status.code + "," + result.message + "," + result.keepCallback + ");");
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }
}
