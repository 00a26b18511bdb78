/*
 * Starts MainActivity under Robolectric, with and without a stored school, and checks its tabs,
 * drawer, first-focus start work, back key, the community tab's web client hooks, the routing of
 * activity results to plugins, and the static helpers in AppInfo and CommonUtil. start builds a
 * fully set up activity, and tests that need the focus work give the window focus and then advance
 * the main looper so delayed tasks run in order. Most checks read shadows: the last url a tab's
 * web view loaded, the next started intent, toasts and the pager's current item.
 */
package com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.data.DBHelper;
import cn.tallezo.jxgj.data.MyApplication;
import cn.tallezo.jxgj.oauth.OauthActivity;
import cn.tallezo.jxgj.util.CommonUtil;

import com.baidu.android.pushservice.PushManager;
import com.renvovia.plugins.barcodescanner.CaptureActivityPortrait;

import java.time.Duration;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, launched as the start launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A tab shows one of two web views; this reads whichever the fragment created, webView before
     * webView2.
     */
    private static String loaded(MyFragment tab) {
        return shadowOf(tab.webView != null ? tab.webView : tab.webView2).getLastLoadedUrl();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the first focus's delayed tasks run. */
    private static void focus(ActivityController<MainActivity> controller, int seconds) {
        // idleFor advances the looper clock, so tasks posted with delays up to that many seconds
        // run.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startWithoutSchool() {
        MainActivity main = start();
        assertEquals("驾校", main.view1.getText());
        // With no school stored, the home tab loads the no-school page and the title keeps its
        // default.
        assertEquals("file:///android_asset/www/home/index-noschool.html", loaded((MyFragment) main.fragmentList.get(0)));
        assertEquals("http://xiaoqu.qq.com/mobile/barindex.html?_bid=128&_wv=1027&bid=101210",
                loaded((MyFragment) main.fragmentList.get(1)));
        main.findViewById(R.id.menuImage).performClick();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.leftView);
        // The drawer opens by scrolling; each of 30 steps advances 50 ms and calls computeScroll,
        // 1.5 seconds in all.
        for (int frame = 0; frame < 30; frame++) { // the drawer slides in, a frame at a time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        View bind = main.findViewById(R.id.btn_bind_school);
        assertEquals(View.VISIBLE, bind.getVisibility());
        // The bind button starts the portrait scanner and finishes the main screen.
        bind.performClick();
        assertEquals(CaptureActivityPortrait.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void startWithSchool() {
        // commit writes at once, so the activity finds the school when it starts.
        MyApplication.getInstance().settings.edit().putString("school_name", "阳光驾校").putString("school_id", "1").commit();
        MainActivity main = start();
        assertEquals("阳光驾校", main.view1.getText());
        assertEquals("file:///android_asset/www/home/index.html", loaded((MyFragment) main.fragmentList.get(0)));
        // With a school, the bind button is hidden as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_bind_school).getVisibility());
    }

    @Test
    public void tabs() {
        MainActivity main = start();
        MyFragment community = (MyFragment) main.fragmentList.get(1);
        community.webView2.loadUrl("http://xiaoqu.qq.com/mobile/other.html");
        // Selecting the community tab reloads its own url over the other page and colours the
        // active label #2FABD8, the rest white.
        main.view3.performClick();
        assertEquals(1, main.mPager.getCurrentItem());
        assertEquals(community.url, loaded(community));
        assertEquals(Color.parseColor("#2FABD8"), main.view3.getCurrentTextColor());
        assertEquals(Color.WHITE, main.view1.getCurrentTextColor());
        main.view1.performClick();
        assertEquals(0, main.mPager.getCurrentItem());
        assertEquals(Color.parseColor("#2FABD8"), main.view1.getCurrentTextColor());
    }

    @Test
    public void firstFocus() throws Exception {
        // A customer row is stored before the activity starts.
        new DBHelper(MyApplication.getInstance()).getWritableDatabase()
                .execSQL("insert into customer values ('小明', 'abc@qq.com', 'token', 'app')");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controller.windowFocusChanged(true);
        // Content stays invisible right after focus and shows once three seconds of delayed work
        // have run.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.content).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
        // The user center view becomes the app's shared web view and loads the user center page.
        assertSame(main.userCenterView, MyApplication.webView);
        assertEquals("http://app-portal.example/app/user-center/index", shadowOf(main.userCenterView).getLastLoadedUrl());
        // Push registration comes two seconds after that, with the configured api key.
        assertNull(PushManager.apiKey);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("YOUR_BAIDU_PUSH_API_KEY", PushManager.apiKey);
        cn.tallezo.jxgj.Pages.drainThreadPool();

        main.updateUserStatus();
        assertEquals("javascript:getLoginUser()", shadowOf(main.userCenterView).getLastLoadedUrl());
        // With result 2 the scripts run in the user center, and the last url loaded is b(), the
        // final script of the list; result 1 runs them in the home tab.
        main.onActivityResult(1, 2, new Intent().putExtra("jsStr", "a(),b()"));
        assertEquals("javascript:b()", shadowOf(main.userCenterView).getLastLoadedUrl());
        MyFragment home = (MyFragment) main.fragmentList.get(0);
        main.onActivityResult(1, 1, new Intent().putExtra("jsStr", "c()"));
        assertEquals("javascript:c()", loaded(home));
        main.finish();
        // finish drops the static references, the fragment list and the tabs' web views.
        assertNull(MyApplication.mainActivity);
        assertNull(MyApplication.webView);
        assertNull(main.fragmentList);
        assertNull(home.webView);
    }

    @Test
    public void menuImageWithoutUser() {
        MainActivity main = start();
        main.updateLoginUser();
        com.view.RoundImageView menu = (com.view.RoundImageView) main.findViewById(R.id.menuImage);
        // With no user, the menu image stays square and shows the default menu drawable.
        assertFalse(menu.isRound);
        assertEquals(R.drawable.menu, shadowOf(menu.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backKey() {
        MainActivity main = start();
        MyFragment community = (MyFragment) main.fragmentList.get(1);
        main.mPager.setCurrentItem(1);
        community.webView2.loadUrl("http://xiaoqu.qq.com/mobile/detail.html?id=3");
        // On the community tab, back goes back in its web view when it can and consumes the key.
        shadowOf(community.webView2).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, shadowOf(community.webView2).getGoBackInvocations());
        main.mPager.setCurrentItem(0);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // On the home tab the first back press only shows a toast; a second one finishes.
        assertEquals("再按一次返回键退出程序。", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void communityTab() {
        MainActivity main = start();
        MyFragment community = (MyFragment) main.fragmentList.get(1);
        WebView web = community.webView2;
        // The login url is intercepted, true, and opens OauthActivity instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ptlogin2.qq.com/wtloginmqq?x=1"));
        assertEquals(OauthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A load error replaces the page with the local error page, carrying the failed url
        // encoded with its ? changed to "#_#_#".
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", community.url);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(
                "file:///android_asset/www/statichtml/error.html?url=http%3A%2F%2Fxiaoqu.qq.com%2Fmobile%2Fbarindex.html%23_%23_%23_bid"));

        final Uri[] chosen = new Uri[1];
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // openFileChooser starts a chooser, and the data uri of its result is handed to the given
        // callback.
        chrome.openFileChooser((ValueCallback<Uri>) uri -> chosen[0] = uri, "image/*", "");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0]);
    }

    @Test
    public void pluginsGetTheirActivityResults() {
        MainActivity main = start();
        int[] results = new int[1];
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                results[0]++;
            }
        };
        // a plugin of the Cordova tab, then one of the user center
        for (CordovaInterface cordova : new CordovaInterface[] {(MyFragment) main.fragmentList.get(0), main}) {
            cordova.startActivityForResult(plugin, new Intent(Intent.ACTION_VIEW), 1);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        }
        assertEquals(2, results[0]);
    }

    @Test
    public void appInfoAndCommonUtil() {
        Context app = MyApplication.getInstance();
        assertFalse(AppInfo.isStarted(app));
        // setStarted stores a flag that isStarted then reads.
        AppInfo.setStarted(app);
        assertTrue(AppInfo.isStarted(app));
        // Scores and level names in pairs: 29 still gives the lowest level and 30 the next, and
        // the same check runs across the higher scores.
        int[] scores = {0, 29, 30, 45, 85, 130, 190, 270, 350, 550, 800, 1500};
        String[] names = {"小科员", "小科员", "副科长", "科长", "副处长", "处长", "副局长", "局长", "副书记", "书记", "长老", "元老"};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(names[i], CommonUtil.getLevelName(scores[i]));
        }
        start();
        assertEquals("1.0", CommonUtil.getVersionName());
        assertEquals("official", CommonUtil.getChannel());
        // With the permission granted and a device id set, getIMEI answers that id.
        shadowOf(MyApplication.getInstance()).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        assertEquals("860000000000001", CommonUtil.getIMEI());
        // With no active network, isNetWork answers false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(com.util.NetWorkUtil.isNetWork(app));
    }
}
