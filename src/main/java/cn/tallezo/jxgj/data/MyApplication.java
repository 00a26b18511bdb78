/*
 * Application subclass that holds process-wide state: a single-thread executor, static references
 * to the open activities and web view, the logged-in user, and string keys for a private
 * preferences file. onCreate records the singleton and opens the preferences, so getInstance and
 * settings are usable only after the application has been created. Static helpers start activities
 * and tear down the held activities and web view.
 */
package cn.tallezo.jxgj.data;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.MainActivity;
import com.baidu.frontia.FrontiaApplication;
import com.view.CordovaViewActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaWebView;

public final class MyApplication extends FrontiaApplication {
    /**
     * A single-thread executor runs submitted tasks one at a time, in the order they were
     * submitted.
     */
    public final static ExecutorService threadPool = Executors.newSingleThreadExecutor();
    public static CordovaViewActivity lastCordovaViewActivity;
    public static MainActivity mainActivity;
    public static Activity loginActivity;
    public static Activity selectSchoolActivity;
    public static User user = null;

    /**
     * These keys index settings. The share keys also serve as JSON field names in ShareSDKWrapper.
     * None of them is final, so a reassignment would change every lookup that uses it.
     */
    public static String TAG_SCHOOL_NAME = "school_name";
    public static String TAG_SCHOOL_ID = "school_id";
    public static String TAG_COURSE = "course";
    public static String TAG_HAS_DONE_INTRO = "has_done_intro";
    public static String TAG_DB_READY = "is_db_ready";
    public static String TAG_USER_NAME = "user_name";
    public static String TAG_SERVER_URL = "server_url";
    public static String TAG_SHARE_IMAGE_URL = "imgUrl";
    public static String TAG_SHARE_TITLE = "propaganda";
    public static String TAG_SHARE_DESC = "desc";
    public static String TAG_SHARE_URL = "link";
    public static CordovaWebView webView;
    private static MyApplication instance;

    public SharedPreferences settings = null;

    public static MyApplication getInstance() {
        return instance;
    }

    public static boolean isBindedSchool(){
        // Returns true only when a non-empty school name is stored; a missing key gives "" and so
        // false. This relies on onCreate having set instance and settings.
        return !(getInstance().settings.getString(MyApplication.TAG_SCHOOL_NAME, "").isEmpty());
    }
    public static Intent showActivity(Activity activity, Class<?> clazz) {
        return showActivity(activity, clazz, false);
    }

    /**
     * With a null activity nothing is started and null is returned; otherwise the returned Intent
     * is the one that was launched. Finishing comes after startActivity, so the new screen is
     * already requested.
     */
    public static Intent showActivity(Activity activity, Class<?> clazz, boolean isFinishCur) {
        Intent intent = null;
        if (activity != null) {
            intent = new Intent(activity, clazz);
            activity.startActivity(intent);
            if (isFinishCur) {
                activity.finish();
            }
        }
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Preferences live in the private file "jxgj", which only this app can read.
        settings = getSharedPreferences("jxgj", MODE_PRIVATE);
    }

    /**
     * Destroys the web view and finishes each held activity that is not already finishing, then
     * nulls every reference so later code cannot reach the dead objects. selectSchoolActivity and
     * user are left as they are.
     */
    public static void clearOldActivity() {
        if (webView != null) {
            webView.destroyDrawingCache();
            webView.destroy();
        }
        webView = null;
        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.finish();
        }
        mainActivity = null;
        if (lastCordovaViewActivity != null && !lastCordovaViewActivity.isFinishing()) {
            lastCordovaViewActivity.finish();
        }
        lastCordovaViewActivity = null;
        if (loginActivity != null && !loginActivity.isFinishing()) {
            loginActivity.finish();
        }
        loginActivity = null;
    }
}
