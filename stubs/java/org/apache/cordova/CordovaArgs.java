// Stand-in for Apache Cordova 2.x (org.apache.cordova.CordovaArgs): the JSON arguments of a page's call.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaArgs {
    private final JSONArray args;

    public CordovaArgs(JSONArray args) {
        this.args = args;
    }

    public String getString(int index) throws JSONException {
        return args.getString(index);
    }

    public int getInt(int index) throws JSONException {
        return args.getInt(index);
    }

    public boolean getBoolean(int index) throws JSONException {
        return args.getBoolean(index);
    }

    @Override
    public String toString() {
        return args.toString();
    }
}
