package com.baidu.location;

/**
 * Where location requests go: the system property "baidu.location.server" when it is set, so that a
 * run can point them at a server of its own.
 */
public final class LocationServerConfig {
    static final String DEFAULT_SERVER_URL = "http://loc.map.baidu.com/sdk.php";

    public static String getServerUrl() {
        // Read on every call, so a property set later applies to the next call.
        return System.getProperty("baidu.location.server", DEFAULT_SERVER_URL);
    }
}
