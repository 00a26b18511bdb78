package cn.tallezo.jxgj;

import android.os.Looper;
import android.webkit.JsPromptResult;

import cn.tallezo.jxgj.data.MyApplication;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONTokener;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a page's call to a plugin, made as cordova.js makes it, and waits. */
public final class Pages {
    /** Calls the plugin as the page's cordova.exec does; returns the script the page got back. */
    public static String call(CordovaWebView view, String service, String action, Object... args) throws Exception {
        // The receiver interface is hidden, so it is found by name and answered by a proxy that
        // ignores confirm and cancel.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object noOne = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, (p, m, a) -> null);
        // JsPromptResult has no public constructor, hence reflection.
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(receiver, noOne));
        // gap: then [service, action, callbackId, async]; for CommonPlugin the callback id is
        // "CommonPlugin0".
        String gap = "gap:" + new JSONArray().put(service).put(action).put(service + "0").put(true);
        // The arguments travel as the prompt's message, a JSON array.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/", new JSONArray(args).toString(), gap, result);
        // Runs what the plugin posted to the main thread; work left on other threads is not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        // The answer is the last URL loaded into the view, so a call that answers nothing returns
        // an earlier call's answer.
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The message of an answer script: a String, Integer, JSONObject or JSONArray. */
    public static Object answer(String script) throws Exception {
        String start = ",1,";
        // The message lies between the first ",1," and the last comma: "x(id,true,1,"ok",false)"
        // gives "ok".
        return new JSONTokener(script.substring(script.indexOf(start) + start.length(), script.lastIndexOf(','))).nextValue();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) throws Exception {
        // 200 rounds of 50 ms: at most 10 s of wall time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition still does not hold.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the tasks given to the app's thread pool so far, then runs what they posted. */
    public static void drainThreadPool() throws Exception {
        // An empty task queued behind the earlier ones; its get() covers them only if the pool
        // runs tasks one at a time, in order.
        MyApplication.threadPool.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
