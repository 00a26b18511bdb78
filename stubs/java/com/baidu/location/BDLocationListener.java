// Stand-in for the Baidu location SDK (com.baidu.location; served by no registry in a form that runs here).
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
