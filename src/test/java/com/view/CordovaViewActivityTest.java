/*
 * Exercises CordovaViewActivity and MainActivity's Cordova tab under Robolectric. Tests call
 * WebViewClient callbacks by hand and read the last URL the shadow web view loaded. A relative url
 * extra resolves under the app's www assets. A remote load ends at the error page, carrying the
 * failed URL, when there is no network, after the loadUrlTimeoutValue timeout, or on
 * onReceivedError. Other tests use the tag table through DBHelper for the resume prompt,
 * MainActivity's userCenterView for result code 2, and the Pages call and answer helpers for
 * Cordova plugin calls.
 */
package com.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.data.DBHelper;
import cn.tallezo.jxgj.data.MyApplication;

import com.MainActivity;
import com.MyFragment;

import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static cn.tallezo.jxgj.Pages.answer;
import static cn.tallezo.jxgj.Pages.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page screen, the Cordova tab and the bridge from a page to the plugins. */
@RunWith(RobolectricTestRunner.class)
public class CordovaViewActivityTest {
    /**
     * A remote page with a query; both error-path tests and the timeout test load it.
     */
    private static final String REMOTE = "http://app.drivingapp.example/school/news?id=3";
    /**
     * In the error URL the failed page's "?" is written as "#_#_#" before percent-encoding, so
     * "news?id=3" becomes "news%23_%23_%23id%3D3".
     */
    private static final String ERROR_PAGE = "file:///android_asset/www/statichtml/error_title.html?url="
            + "http%3A%2F%2Fapp.drivingapp.example%2Fschool%2Fnews%23_%23_%23id%3D3";

    /**
     * Builds and sets up the page screen with only a "url" extra, either a relative asset path or
     * a full remote URL.
     */
    static CordovaViewActivity open(String url) {
        return Robolectric.buildActivity(CordovaViewActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    private static String loaded(CordovaViewActivity page) {
        // Last URL given to the web view, javascript: URLs included, so a script injected after a
        // page hides that page's URL.
        return shadowOf(page.appView).getLastLoadedUrl();
    }

    private static void noNetwork() {
        Context app = MyApplication.getInstance();
        // A null active network makes the app's ConnectivityManager report that it is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void opensThePageWithItsActionBar() {
        CordovaViewActivity page = open("kemu1/index.html");
        assertEquals("file:///android_asset/www/kemu1/index.html", loaded(page));
        assertTrue(page.getWindow().getDecorView().findViewById(R.id.action_title) instanceof TextView);
        View bar = page.getActionBar().getCustomView();
        View share = bar.findViewById(R.id.action_share);
        assertEquals(View.INVISIBLE, share.getVisibility());
        // enableShare takes a View visibility constant and applies it to the share button, which
        // starts INVISIBLE.
        page.enableShare(View.VISIBLE);
        assertEquals(View.VISIBLE, share.getVisibility());
        // the page title is a path here, which shows empty
        shadowOf(page.appView).getWebViewClient().onPageFinished(page.appView, loaded(page));
        assertEquals("", ((TextView) bar.findViewById(R.id.action_title)).getText().toString());
        // After onPageFinished the last load is an injected script setting window.isInApp, not the
        // page itself.
        assertTrue(loaded(page).startsWith("javascript:window.isInApp=1;"));

        // With history to go back to, back steps the web view once; with none it finishes the
        // screen.
        shadowOf(page.appView).setCanGoBack(true);
        bar.findViewById(R.id.action_back).performClick();
        assertEquals(1, shadowOf(page.appView).getGoBackInvocations());
        shadowOf(page.appView).setCanGoBack(false);
        bar.findViewById(R.id.action_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void remotePageWithoutNetworkGivesTheErrorPage() {
        CordovaViewActivity page = open("home/index.html");
        noNetwork();
        WebViewClient client = shadowOf(page.appView).getWebViewClient();
        // true means the screen takes over the load: offline, it loads the error page instead of
        // REMOTE.
        assertTrue(client.shouldOverrideUrlLoading(page.appView, REMOTE));
        assertEquals(ERROR_PAGE, loaded(page));
    }

    @Test
    public void loadTimeoutGivesTheErrorPage() throws Exception {
        CordovaViewActivity page = open(REMOTE);
        // A 50 ms timeout armed by onPageStarted; idleUntil keeps idling until the error page has
        // been loaded.
        page.setIntegerProperty("loadUrlTimeoutValue", 50);
        shadowOf(page.appView).getWebViewClient().onPageStarted(page.appView, REMOTE, null);
        cn.tallezo.jxgj.Pages.idleUntil(() -> ERROR_PAGE.equals(loaded(page)));
        // a page finishes, and the next one times out
        shadowOf(page.appView).getWebViewClient().onPageFinished(page.appView, ERROR_PAGE);
        // A second round checks that a timeout still fires after a page has finished, not only on
        // the first load.
        shadowOf(page.appView).getWebViewClient().onPageStarted(page.appView, REMOTE, null);
        cn.tallezo.jxgj.Pages.idleUntil(() -> ERROR_PAGE.equals(loaded(page)));
    }

    @Test
    public void loadErrorGivesTheErrorPage() {
        CordovaViewActivity page = open(REMOTE);
        shadowOf(page.appView).getWebViewClient().onReceivedError(page.appView, -2, "offline", REMOTE);
        // Idling the main looper before the assert lets a load posted from the error callback run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR_PAGE, loaded(page));
    }

    @Test
    public void resumePrompt() {
        // Each practice page is paired with the tag-table kemu key the screen looks up for it;
        // e.g. zhuanxiang.html?id=2 maps to kemu4_zhuanxiang_2.
        String[][] cases = {
            {"file:///android_asset/www/kemu1/list.html", "kemu1_seq"},
            {"file:///android_asset/www/kemu4/zhuanxiang.html?id=2", "kemu4_zhuanxiang_2"},
            {"file:///android_asset/www/kemu1/chapter.html?chapterId=7", "kemu1_chapter_7"},
        };
        CordovaViewActivity page = open("home/index.html");
        WebViewClient client = shadowOf(page.appView).getWebViewClient();
        SQLiteDatabase db = new DBHelper(MyApplication.getInstance()).getWritableDatabase();
        for (String[] c : cases) {
            // One row serves both button passes, so the order matters: positive must keep it (1
            // row) for negative to then remove it (0 rows).
            db.execSQL("insert into tag(kemu, question_id) values(?, 18003)", new Object[] {c[1]});
            for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                // Each tap comes from a finished home page, and with a saved row the override
                // shows the prompt instead of loading.
                client.onPageFinished(page.appView, "file:///android_asset/www/home/index.html");
                assertTrue(client.shouldOverrideUrlLoading(page.appView, c[0]));
                AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("是否回到上次做题位置?", shadowOf(prompt).getMessage());
                prompt.getButton(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Either answer ends with the chosen page loaded.
                assertEquals(c[0], loaded(page));
                long rows = DatabaseUtils.queryNumEntries(db, "tag", "kemu = ?", new String[] {c[1]});
                assertEquals(button == DialogInterface.BUTTON_POSITIVE ? 1 : 0, rows);
            }
        }
        // other pages load at once
        client.onPageFinished(page.appView, "file:///android_asset/www/home/index.html");
        // A page with no saved position gets no prompt; false lets the web view load it itself.
        assertTrue(!client.shouldOverrideUrlLoading(page.appView, "file:///android_asset/www/kemu1/exam.html"));
    }

    @Test
    public void resultsRefreshAndRefreshData() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity is created, focused and idled for three seconds before result code 2 is
        // sent, since that result is checked on main.userCenterView.
        main.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        CordovaViewActivity page = open("kemu1/index.html");
        // Only the second call of "a(),b()" reaches the page, as javascript:b(); code 1 runs it
        // here, code 2 on main's userCenterView, and refreshData behaves like code 1.
        page.onActivityResult(1, 1, new Intent().putExtra("jsStr", "a(),b()"));
        assertEquals("javascript:b()", loaded(page));
        page.onActivityResult(1, 2, new Intent().putExtra("jsStr", "c(),d()"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:d()", shadowOf(main.userCenterView).getLastLoadedUrl());
        page.refreshData("e(),f()");
        assertEquals("javascript:f()", loaded(page));
        // After idling, refresh has reloaded the page's start URL and cleared the web view's
        // history.
        page.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/kemu1/index.html", loaded(page));
        assertTrue(shadowOf(page.appView).wasClearHistoryCalled());
    }

    /** A WebView's handler as on a device, where an attached web view has one (Robolectric's has none). */
    @Implements(WebView.class)
    public static class WebViewWithHandler extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        protected Handler getHandler() {
            // Gives a main-looper handler only when the view is attached, and null when detached,
            // as a device does.
            return real.isAttachedToWindow() ? new Handler(Looper.getMainLooper()) : null;
        }
    }

    @Test
    @Config(shadows = WebViewWithHandler.class)
    public void cordovaTabLoadErrorShowsTheErrorPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first tab is a MyFragment whose web view uses MyWebviewClient; its error page is
        // error.html, whose url parameter is the plainly percent-encoded tab URL with no "#_#_#"
        // rewrite.
        MyFragment home = (MyFragment) main.fragmentList.get(0);
        CordovaWebView web = home.webView;
        assertTrue(shadowOf(web).getWebViewClient() instanceof MyWebviewClient);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", home.url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/statichtml/error.html?url="
                + "file%3A%2F%2F%2Fandroid_asset%2Fwww%2Fhome%2Findex-noschool.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aPageCallReachesThePlugins() throws Exception {
        // Saved before MainActivity is built, so getHomeState reports this school.
        MyApplication.getInstance().settings.edit().putString("school_name", "阳光驾校").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView home = ((MyFragment) main.fragmentList.get(0)).webView;
        // The reply's callback id is the service name plus 0; Cordova status 1 is OK, 2 is class
        // not found and 8 is invalid action, as the two failing calls below show.
        String script = call(home, "CommonPlugin", "getHomeState");
        assertTrue(script.startsWith("javascript:cordova.callbackFromNative(\"CommonPlugin0\",true,1,{"));
        assertEquals("阳光驾校", ((org.json.JSONObject) answer(script)).getString("school_name"));
        String chapters = (String) answer(call(home, "DBPlugin", "getChapterByKemu", "kemu1"));
        assertTrue(chapters.contains("\"title\":\"交通信号\""));
        assertTrue(call(home, "NoSuchPlugin", "x").contains("\"NoSuchPlugin0\",false,2,"));
        assertTrue(call(home, "CommonPlugin", "getUserDefaults").contains("\"CommonPlugin0\",false,8,"));
        assertNotNull(home.pluginManager.getPlugin("DBPlugin"));
    }
}
