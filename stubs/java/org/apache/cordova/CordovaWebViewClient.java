// Stand-in for Apache Cordova 2.x (org.apache.cordova.CordovaWebViewClient).
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebViewClient extends WebViewClient {
    private final CordovaInterface cordova;

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
    }

    /** The page loads in the web view itself. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This stub always returns false, whereas Cordova's client hands tel:, mailto: and other
        // external links to intents.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (cordova instanceof CordovaActivity) {
            ((CordovaActivity) cordova).onReceivedError(errorCode, description, failingUrl);
        }
    }
}
