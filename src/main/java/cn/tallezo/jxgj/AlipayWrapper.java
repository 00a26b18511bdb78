/*
 * Runs an Alipay payment on a background thread and reports the outcome as a toast on the thread
 * that created the wrapper. pay starts a new thread for each call. That thread builds a PayTask on
 * MyApplication.lastCordovaViewActivity, blocks on its pay call and posts the raw result string to
 * mHandler tagged SDK_PAY_FLAG. The handler parses the string with PayResult and shows one of
 * three messages chosen by resultStatus. Both the payment thread and the handler read the shared
 * static activity, so it must be set before pay is called.
 */
package cn.tallezo.jxgj;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tallezo.jxgj.data.MyApplication;

import com.alipay.sdk.app.PayTask;

public class AlipayWrapper {
    private static final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PayResult payResult;
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    try {
                        // msg.obj holds the string returned by PayTask.pay. Any exception while
                        // parsing or showing a toast is caught below and only printed, so the user
                        // then sees no message.
                        payResult = new PayResult((String) msg.obj);
                        payResult.getResult();

                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为“9000”则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(MyApplication.lastCordovaViewActivity,
                                    "支付成功", Toast.LENGTH_SHORT).show();
                        } else {
                            // "8000"代表支付结果确认中
                            if (TextUtils.equals(resultStatus, "8000")) {
                                Toast.makeText(MyApplication.lastCordovaViewActivity,
                                        "支付结果确认中", Toast.LENGTH_SHORT).show();

                            } else {
                                // 其他值判断为支付失败
                                Toast.makeText(MyApplication.lastCordovaViewActivity,
                                        "支付失败", Toast.LENGTH_SHORT).show();

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void pay(final String orderStr) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MyApplication.lastCordovaViewActivity);
                // This call blocks until the payment flow ends, which is why it runs on its own
                // thread rather than the caller's.
                String result = alipay.pay(orderStr, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Setting what to SDK_PAY_FLAG routes the message to the first case of
                // handleMessage; any other value falls through to the default case and is ignored.
                mHandler.sendMessage(msg);
            }
        };

        // Each call creates its own thread, so overlapping calls each post a separate result
        // message.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
