// Stand-in for Alipay's PayTask (billing, not rebuilt). It answers in Alipay's result string form and
// always unpaid (6001, cancelled), unless a test's own call sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String answer = "resultStatus={6001};memo={支付未完成};result={}";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showPayLoading) {
        return answer;
    }

    /** For tests only. */
    public static void answerForTest(String resultStatus, String result) {
        answer = "resultStatus={" + resultStatus + "};memo={};result={" + result + "}";
    }
}
