// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): each request goes through
// the app's own LocationRequester and HttpPostThread to the location server.
package com.baidu.location;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private LocationRequester requester;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized void start() {
        requester = new LocationRequester(context, option.coorType, option.isNeedAddress, listeners);
    }

    public synchronized void stop() {
        requester = null;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /** 0 when a request was started, 6 when the client is not started. */
    public synchronized int requestLocation() {
        if (requester == null) {
            return 6;
        }
        requester.request();
        return 0;
    }
}
