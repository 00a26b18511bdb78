/*
 * Reads one string entry from the application's manifest meta-data.
 */
package cn.tallezo.jxgj.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class Utils {
    /** The application's meta-data value of that name, or null. */
    public static String getMetaValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no entries; getString also returns null
            // for a missing or non-string entry.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            // This branch is reached only when the app's own package can't be found, and it gives
            // the same null as a missing entry.
            return null;
        }
    }
}
