/*
 * Splits the raw answer at semicolons and keeps only the values of the resultStatus and result
 * fields; other fields are ignored, and an empty or null input leaves both values null.
 */
package cn.tallezo.jxgj;

import android.text.TextUtils;

/** Alipay's answer, "resultStatus={9000};memo={...};result={...}", split into its fields. */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String field : rawResult.split(";")) {
            // resultStatus must be tested before result, because it also starts with "result"; in
            // the other order both values would land in result.
            if (field.startsWith("resultStatus")) {
                resultStatus = valueOf(field);
            } else if (field.startsWith("result")) {
                result = valueOf(field);
            }
        }
    }

    private static String valueOf(String field) {
        // Takes the text between the first "={" and the last "}", so "result={a}" gives "a"; a
        // field with no closing brace makes substring throw.
        return field.substring(field.indexOf("={") + 2, field.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
