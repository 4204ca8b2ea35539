// Stand-in for com.alipay.sdk.app.PayTask (Alipay SDK, not served). Payment is not rebuilt: no
// Alipay app or cashier is reachable here, so every order answers as the SDK does when the payer
// backs out: resultStatus 6001, nothing paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** The result status Alipay gives when the user cancels the payment. */
    private static final String USER_CANCELLED = "6001";

    public PayTask(Activity activity) {
    }

    public String getVersion() {
        return "stand-in";
    }

    /** Answers the order unpaid, whatever it holds. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", USER_CANCELLED);
        result.put("result", "");
        result.put("memo", "payment is not available");
        return result;
    }
}
