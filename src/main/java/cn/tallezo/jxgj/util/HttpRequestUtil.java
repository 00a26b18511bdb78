/*
 * Performs a blocking HTTP GET and returns the whole response body as text.
 */
package cn.tallezo.jxgj.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpRequestUtil {
    /** The body of a GET, read in the given encoding; an answer other than 200 throws. */
    public static String reqGet(String url, String encoding) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 10 s, so an unresponsive server fails the call instead of blocking the
        // thread indefinitely.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("GET");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes an exception that names the URL and the code,
                // other 2xx codes included.
                throw new Exception("GET " + url + " answered " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            return CommonUtil.streamToString(in, encoding);
        } finally {
            // disconnect runs after the body has been read and on every failure path.
            conn.disconnect();
        }
    }
}
