// Stand-in for Apache Cordova 2.x (org.apache.cordova.CordovaChromeClient): carries a page's
// cordova.exec call, made as prompt(args, "gap:[service, action, callbackId, async]"), to the plugins.
package org.apache.cordova;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaChromeClient extends WebChromeClient {
    private final CordovaWebView appView;

    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
        this.appView = view;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (defaultValue == null || !defaultValue.startsWith("gap:")) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        try {
            JSONArray call = new JSONArray(defaultValue.substring(4));
            appView.pluginManager.exec(call.getString(0), call.getString(1), call.getString(2), message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This stub always confirms with an empty string, whereas Cordova confirms with the
        // bridge's reply to the exec call.
        result.confirm("");
        return true;
    }
}
