/*
 * Drives a page's plugin calls through a CordovaViewActivity and checks the toasts and intents
 * they produce. payment sends one order repeatedly while PayTask is told which status to answer,
 * and reads each resulting toast. share checks the chooser's subject and text, first from saved
 * settings and then from JSON. signIn checks that OauthActivity registers itself and that two
 * sign-ins from one worker thread each show a toast.
 */
package cn.tallezo.jxgj;

import android.content.Intent;
import android.os.Looper;

import cn.tallezo.jxgj.data.MyApplication;
import cn.tallezo.jxgj.oauth.OauthActivity;

import com.alipay.sdk.app.PayTask;
import com.view.CordovaViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alipay payment, sharing and QQ sign-in, through their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PayShareSignInTest {
    private CordovaViewActivity page;

    /**
     * Runs before each test, so every test gets its own activity and its own appView to call
     * plugins on.
     */
    @Before
    public void openPage() {
        page = Robolectric.buildActivity(CordovaViewActivity.class, new Intent().putExtra("url", "pay.html")).setup().get();
    }

    private String payToast() throws Exception {
        // Clearing toasts first means the wait below can only see the toast from this payment.
        ShadowToast.reset();
        Pages.call(page.appView, "CommonPlugin", "pay", "alipay", "partner=\"2088\"&out_trade_no=\"1\"&total_fee=\"0.01\"");
        // The payment result arrives asynchronously, so the test polls for up to 10 s until a
        // toast appears.
        Pages.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void payment() throws Exception {
        // Before any answer is set, the first payment is expected to report failure.
        assertEquals("支付失败", payToast());
        // Status 9000 is expected to give the success toast and 8000 the pending-confirmation
        // toast, as the next assertions check.
        PayTask.answerForTest("9000", "success=\"true\"");
        assertEquals("支付成功", payToast());
        PayTask.answerForTest("8000", "");
        assertEquals("支付结果确认中", payToast());
        PayTask.answerForTest("6001", "");
    }

    private Intent shared() {
        // Sharing opens the system chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void share() throws Exception {
        // commit writes synchronously, so the values are in place when the share button reads
        // them.
        MyApplication.getInstance().settings.edit().putString(MyApplication.TAG_SHARE_TITLE, "驾校题库")
                .putString(MyApplication.TAG_SHARE_DESC, "一起练题").putString(MyApplication.TAG_SHARE_URL, "http://a.example/s").commit();
        page.enableShare(0);
        // The share is triggered by clicking the button in the action bar's custom view, the same
        // way a user would.
        page.getActionBar().getCustomView().findViewById(R.id.action_share).performClick();
        Intent send = shared();
        assertEquals("驾校题库", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the description and the link joined by a newline.
        assertEquals("一起练题\nhttp://a.example/s", send.getStringExtra(Intent.EXTRA_TEXT));

        // Even with an empty imgUrl the result is a text share: propaganda becomes the subject,
        // and desc plus link become the text.
        ShareSDKWrapper.showShare(new JSONObject("{\"propaganda\":\"模拟考试\",\"desc\":\"90分\",\"imgUrl\":\"\",\"link\":\"http://a.example/e\"}"));
        send = shared();
        assertEquals("模拟考试", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("90分\nhttp://a.example/e", send.getStringExtra(Intent.EXTRA_TEXT));

        // a JSON lacking a key: the share still opens, with what was set before the key was missed
        ShareSDKWrapper.showShare(new JSONObject("{\"propaganda\":\"模拟考试\"}"));
        send = shared();
        assertNull(send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void signIn() throws Exception {
        // Building the activity starts its sign-in attempt right away.
        OauthActivity login = Robolectric.buildActivity(OauthActivity.class).setup().get();
        assertSame(login, MyApplication.loginActivity);
        // QQ can't be reached here: the sign-in answers an error, which logs out and finishes
        assertTrue(login.isFinishing());

        // The count is taken at this point, so toasts from the activity built above don't affect
        // the final check.
        int toasts = ShadowToast.shownToastCount();
        Thread worker = new Thread(() -> {
            try {
                // a pool thread serves one sign-in after another
                login.addUser("小明", "", "token", login.mAppid);
                login.addUser("小明", "", "token", login.mAppid);
            } catch (Exception e) {
                // The checked exception is wrapped so it can leave the lambda. It is thrown on the
                // worker thread, and join does not report it.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // join waits until both calls have finished before the main looper runs what they posted.
        worker.join();
        // Idling runs whatever the worker posted to the main thread, so its toasts exist before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("授权失败！请重试！", ShadowToast.getTextOfLatestToast());
        // Exactly two new toasts are expected, one per call, so a repeated sign-in on the same
        // thread is not dropped.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }
}
