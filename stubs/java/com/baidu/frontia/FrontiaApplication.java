// Plain stand-in for Baidu Frontia's FrontiaApplication (a vendor SDK that no registry serves): the
// Application that MyApplication extends.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
