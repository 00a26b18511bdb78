/*
 * Calls CommonPlugin's actions from a kemu1 page opened over a running main screen and checks
 * their effects through Robolectric shadows: started intents, toasts, dialogs, the page's result,
 * stored settings and web view calls. The main screen is started, focused and advanced three
 * seconds first, so tests that use its fragments find them built. call returns the raw callback
 * string, which tests either unwrap with answer or match against the plain success form
 * "true,1,null,false". opened reads the url of the next activity the page started.
 */
package cn.tallezo.jxgj.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.data.MyApplication;

import com.MainActivity;
import com.MyFragment;
import com.view.CordovaViewActivity;
import com.view.GeneralCordovalActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.tallezo.jxgj.Pages.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CommonPlugin's actions, called from a page of the page screen as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {
    private MainActivity main;
    private CordovaViewActivity page;

    @Before
    public void openPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onWindowFocusChanged(true);
        // Focus and three seconds of main looper time let the main screen's delayed start work
        // finish before the page opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page = Robolectric.buildActivity(CordovaViewActivity.class, new Intent().putExtra("url", "kemu1/index.html")).setup().get();
    }

    private String call(String action, Object... args) throws Exception {
        return cn.tallezo.jxgj.Pages.call(page.appView, "CommonPlugin", action, args);
    }

    private String opened() {
        // getNextStartedActivity removes the intent it returns, so each read moves to the next
        // start.
        return shadowOf(page).getNextStartedActivity().getStringExtra("url");
    }

    @Test
    public void startCordovaWebView() throws Exception {
        // The callback ends with keepCallback false.
        assertTrue(call("startCordovaWebView", "kemu1/list.html").endsWith(",false);"));
        // A relative path opens under the app's bundled www folder.
        assertEquals("file:///android_asset/www/kemu1/list.html", opened());
        call("startCordovaWebView", "http://app.campus-portal.example/news?id=1");
        assertEquals("http://app.campus-portal.example/news?id=1", opened());
        Context app = MyApplication.getInstance();
        // With no active network, a web address is swapped for the error page, which carries the
        // address url-encoded with its ? replaced by "#_#_#".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("startCordovaWebView", "http://app.campus-portal.example/news?id=1");
        assertEquals("file:///android_asset/www/statichtml/error_title.html?url="
                + "http%3A%2F%2Fapp.campus-portal.example%2Fnews%23_%23_%23id%3D1", opened());
    }

    @Test
    public void answersAndSettings() throws Exception {
        assertEquals("1", answer(call("getVersionCode")));
        assertEquals("1.0", answer(call("getVersionName")));
        assertEquals("official", answer(call("getChannel")));
        // The combined form is a query string of the version name and channel.
        assertEquals("version=1.0&channel=official", answer(call("getChannelAndVersion")));
        call("setUserDefaults", "school_id", "7");
        assertEquals("7", answer(call("getUserDefaults", "school_id")));
        // An unknown key reads as an empty string.
        assertEquals("", answer(call("getUserDefaults", "none")));
        JSONObject home = (JSONObject) answer(call("getHomeState"));
        assertEquals("7", home.getString("school_id"));
        // school_name is empty because only school_id was stored.
        assertEquals("", home.getString("school_name"));
        for (String action : new String[] {"log", "conversation", "checkUpdate", "showAds", "hideAds"}) {
            // These actions only answer OK with no message.
            assertTrue(call(action, "x").contains("true,1,null,false"));
        }
        String before = call("log", "x");
        // setCanGoBack answers the same OK string that log does.
        assertEquals(before, call("setCanGoBack", true));
        call("makeToast", "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigation() throws Exception {
        call("clearHistory");
        assertTrue(shadowOf(page.appView).wasClearHistoryCalled());
        assertTrue(call("refresh").contains("true,1,null,false"));
        // refreshData sets the page's result: the code from its first argument and the script list
        // as jsStr.
        call("refreshData", 1, "load(),count()");
        assertEquals(1, shadowOf(page).getResultCode());
        assertEquals("load(),count()", shadowOf(page).getResultIntent().getStringExtra("jsStr"));
        call("upUserCenter");
        call("backbutton");
        // backbutton shows the press-again exit toast.
        assertEquals("再按一次返回键退出程序。", ShadowToast.getTextOfLatestToast());
        MyFragment community = (MyFragment) main.fragmentList.get(1);
        community.webView2.loadUrl("about:blank");
        // errRefresh with 1 reloads the second tab with that fragment's own url, replacing the
        // blank page loaded just before.
        call("errRefresh", 1);
        assertEquals(community.url, shadowOf(community.webView2).getLastLoadedUrl());
        call("backActivity");
        // backActivity finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void restartAndReturnToMain() throws Exception {
        call("restartApp");
        // restartApp finishes the page; a second page is then built for returnToMain.
        assertTrue(page.isFinishing());
        page = Robolectric.buildActivity(CordovaViewActivity.class, new Intent().putExtra("url", "a.html")).setup().get();
        call("returnToMain");
        assertTrue(page.isFinishing());
        // returnToMain also clears the application's record of the last page, after which
        // restartApp still answers OK.
        assertNull(MyApplication.lastCordovaViewActivity);
        assertTrue(call("restartApp").contains("true,1,null,false"));
    }

    @Test
    public void confirmBeforeBack() throws Exception {
        call("confirmBeforeBack", "确认返回吗？", "history.back();");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认返回吗？", shadowOf(confirm).getTitle());
        // The positive button posts the script as a javascript: url; idle lets that load run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:history.back();", shadowOf(page.appView).getLastLoadedUrl());
    }

    @Test
    public void showMenuShowsTheShareButton() throws Exception {
        // The JSON's propaganda becomes the share title and link the share url.
        call("showMenu", "share", "{\"propaganda\":\"题库\",\"desc\":\"好用\",\"imgUrl\":\"\",\"link\":\"http://a.example/\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("题库", MyApplication.getInstance().settings.getString(MyApplication.TAG_SHARE_TITLE, null));
        assertEquals("http://a.example/", MyApplication.getInstance().settings.getString(MyApplication.TAG_SHARE_URL, null));
        // The share button in the action bar becomes visible.
        assertEquals(View.VISIBLE, page.getActionBar().getCustomView().findViewById(R.id.action_share).getVisibility());
    }

    @Test
    public void enterLeavesTheSelectSchoolScreen() throws Exception {
        GeneralCordovalActivity select = Robolectric.buildActivity(GeneralCordovalActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/bind/index.html")).setup().get();
        assertEquals("file:///android_asset/www/bind/index.html", shadowOf(select.appView).getLastLoadedUrl());
        // enter finishes the select-school screen and starts MainActivity.
        cn.tallezo.jxgj.Pages.call(select.appView, "CommonPlugin", "enter");
        assertTrue(select.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appraisalWithoutAMarketApp() throws Exception {
        // checkActivities makes a start with no matching activity fail, so appraisal finds no
        // market app and shows its toast.
        shadowOf(MyApplication.getInstance()).checkActivities(true);
        call("appraisal");
        assertEquals("搜索不到应用市场,请安装后,再尝试", ShadowToast.getTextOfLatestToast());
    }
}
