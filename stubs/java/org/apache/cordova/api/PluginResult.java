// Stand-in for Apache Cordova 2.x (org.apache.cordova.api.PluginResult): a plugin's answer to a page.
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
    public enum Status {
        NO_RESULT(0), OK(1), CLASS_NOT_FOUND_EXCEPTION(2), INVALID_ACTION(7), JSON_EXCEPTION(8);

        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    final Status status;
    final String message;
    boolean keepCallback;

    public PluginResult(Status status) {
        // The message here is null; Cordova's result sends the status's text, such as "Invalid
        // action".
        this(status, null);
    }

    /** The message goes to the page as JSON: a string quoted, a number, object or array as it is. */
    PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message == null ? "null"
                : message instanceof String ? JSONObject.quote((String) message) : message.toString();
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }
}
