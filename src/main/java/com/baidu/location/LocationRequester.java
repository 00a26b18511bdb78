/*
 * Runs one location lookup at a time. request starts an HttpPostThread only while no request is
 * marked as running. buildRequestParams gathers the device's newest last-known fix together with
 * the coordinate type and address flag, and onRequestStart copies the system proxy into static
 * fields shared by every instance. handleResponse turns a successful JSON reply into a BDLocation
 * and passes it to every listener.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One location request: HttpPostThread posts what buildRequestParams gathers and hands the answer
 * back to handleResponse, which tells the listeners.
 */
class LocationRequester {
    /** 1: the network reaches the web through its proxy (a WAP access point); 0: directly. */
    static int networkType;
    /**
     * Shared by all instances; this class reads it only for the failure log message.
     */
    static int failureCount;
    static String proxyHost;
    static int proxyPort;

    String requestUrl;
    List<NameValuePair> requestParams;
    int retryCount = 3;
    /**
     * handleResponse(true) reads this as a UTF-8 JSON body, so it must be filled before that call.
     */
    HttpEntity responseEntity;
    boolean requesting;

    private final Context context;
    private final String coorType;
    private final boolean needAddress;
    private final List<BDLocationListener> listeners;

    LocationRequester(Context context, String coorType, boolean needAddress, List<BDLocationListener> listeners) {
        this.context = context;
        this.coorType = coorType;
        this.needAddress = needAddress;
        this.listeners = listeners;
    }

    /** Starts a request unless one is still running. */
    synchronized void request() {
        // The method is synchronized, so two callers can't both see requesting as false and start
        // two threads.
        if (!requesting) {
            requesting = true;
            new HttpPostThread(this).start();
        }
    }

    /** The device's last known position, the coordinate type and whether an address is wanted. */
    void buildRequestParams() {
        // A new list on each call, so parameters from an earlier request never carry over.
        requestParams = new ArrayList<NameValuePair>();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            // Keeps whichever fix is newer: a GPS fix at time 1000 and a network fix at 2000
            // selects the network one. A provider with no fix returns null and is skipped.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            // The loop stops at the first provider that is refused, but a fix already found is
            // still sent; with none found, only coor and addr go out.
            Log.w("baidu_location_service", "no location permission");
        }
        if (last != null) {
            requestParams.add(new BasicNameValuePair("latitude", String.valueOf(last.getLatitude())));
            requestParams.add(new BasicNameValuePair("longitude", String.valueOf(last.getLongitude())));
        }
        requestParams.add(new BasicNameValuePair("coor", coorType));
        requestParams.add(new BasicNameValuePair("addr", needAddress ? "all" : "none"));
    }

    @SuppressWarnings("deprecation")
    void onRequestStart() {
        // The proxy is read again at each request start, so a network change between requests is
        // picked up; getDefaultPort gives -1 when no proxy is set.
        proxyHost = android.net.Proxy.getDefaultHost();
        proxyPort = android.net.Proxy.getDefaultPort();
        networkType = proxyHost == null ? 0 : 1;
    }

    void handleResponse(boolean success) {
        // On failure no listener is called, and failureCount is only reported here, not changed.
        if (!success) {
            Log.w("baidu_location_service", "location request failed, " + failureCount + " time(s) in a row");
            return;
        }
        try {
            JSONObject answer = new JSONObject(EntityUtils.toString(responseEntity, "utf-8"));
            // latitude and longitude are required: a reply missing either throws, is logged below,
            // and no listener runs. addr and city may be absent and then become null.
            BDLocation location = new BDLocation(answer.getDouble("latitude"), answer.getDouble("longitude"),
                    answer.optString("addr", null), answer.optString("city", null));
            // Listeners run on the calling thread in list order; one that throws stops the rest,
            // and the error is logged as an unreadable answer.
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(location);
            }
        } catch (Exception e) {
            Log.w("baidu_location_service", "unreadable location answer", e);
        }
    }
}
