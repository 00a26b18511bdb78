// Stand-in for Apache Cordova 2.x (org.apache.cordova.Config): reads res/xml/config.xml, the register
// of plugins by service name.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Config {
    private static final Map<String, String> plugins = new HashMap<String, String>();

    public static synchronized void init(Activity activity) {
        if (!plugins.isEmpty()) {
            return;
        }
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                // Only plugin tags are read; Cordova's own Config also reads access and preference
                // tags.
                if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
                    plugins.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            Log.e("Config", "cannot read config.xml", e);
        } finally {
            xml.close();
        }
    }

    public static synchronized String getPluginClass(String service) {
        return plugins.get(service);
    }
}
