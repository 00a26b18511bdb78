/*
 * Drives BaiduMapPlugin's startLocation and getLocation from the select-school page against a
 * local HTTP server that the location service address is pointed at through a system property.
 * start opens the server and the page before each test, and stop closes the server and clears the
 * property afterwards. The tests set or withhold a device position, wait for the request threads
 * the SDK starts, and check the script loaded into the page, the request count and the logs.
 */
package cn.tallezo.jxgj.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;
import com.view.GeneralCordovalActivity;

import local.LocalServers;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static cn.tallezo.jxgj.Pages.answer;
import static cn.tallezo.jxgj.Pages.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locating the user for the select-school page, through the location server replacement. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapPluginTest {
    private HttpServer locations;
    private CordovaWebView page;

    @Before
    public void start() throws Exception {
        locations = LocalServers.startLocationServer();
        // Points location requests at the /sdk path on whatever port the server was given.
        System.setProperty("baidu.location.server", "http://127.0.0.1:" + locations.getAddress().getPort() + "/sdk");
        page = Robolectric.buildActivity(GeneralCordovalActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/bind/index.html")).setup().get().appView;
    }

    @After
    public void stop() {
        // stop(0) closes at once; clearing the property keeps this address from reaching later
        // tests.
        locations.stop(0);
        System.clearProperty("baidu.location.server");
    }

    private Object call(String action) throws Exception {
        return answer(cn.tallezo.jxgj.Pages.call(page, "BaiduMapPlugin", action));
    }

    /** Waits for the location requests under way. */
    private static void awaitRequests() throws Exception {
        // Joins each live thread of the SDK's request class for up to 30 seconds, so counts and
        // logs are read only after those requests end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("com.baidu.location.HttpPostThread")) {
                thread.join(30000);
            }
        }
    }

    @Test
    public void locatesAndTellsThePage() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.91);
        here.setLongitude(116.40);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) page.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Before any location is started, getLocation answers "error".
        assertEquals("error", call("getLocation"));
        assertEquals("1", call("startLocation"));
        // Success is reported to the page by loading a script that calls bind.on_location_got; the
        // wait ends once that is the last url loaded.
        idleUntil(() -> "javascript:window.bind && bind.on_location_got();".equals(shadowOf(page).getLastLoadedUrl()));
        JSONObject place = new JSONObject((String) call("getLocation"));
        assertEquals("北京市东城区东长安街", place.getString("address"));
        assertEquals("北京市", place.getString("city"));
        assertEquals("39.91", place.getString("lat"));
        // The longitude comes back as 116.4, without the trailing zero of the 116.40 that was set.
        assertEquals("116.4", place.getString("longitude"));
        // A second read answers "error" again, so each result is handed out once.
        assertEquals("error", call("getLocation"));
    }

    @Test
    public void failedRequestsAreRetriedThenReported() throws Exception {
        int before = LocalServers.locationRequests.get();
        call("startLocation"); // no position known: the server answers 400
        // A refused request is tried three times in all before the plugin gives up.
        idleUntil(() -> LocalServers.locationRequests.get() - before == 3);
        awaitRequests();
        assertEquals(3, LocalServers.locationRequests.get() - before);
        assertEquals("error", call("getLocation"));

        locations.stop(0); // the server can't be reached
        call("startLocation");
        // Attempts that cannot connect are not counted, so a short sleep lets them start before
        // waiting on them.
        Thread.sleep(200);
        awaitRequests();
        assertEquals(3, LocalServers.locationRequests.get() - before);
        assertEquals("error", call("getLocation"));

        System.setProperty("baidu.location.server", "no server set"); // the request can't be built
        ShadowLog.clear();
        call("startLocation");
        Thread.sleep(200);
        awaitRequests();
        // A request that cannot be built is logged under baidu_location_service.
        assertTrue(ShadowLog.getLogsForTag("baidu_location_service").stream().anyMatch(log -> log.msg.startsWith("location request failed")));
    }
}
