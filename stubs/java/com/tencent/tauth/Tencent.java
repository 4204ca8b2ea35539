// Stand-in for com.tencent.tauth.Tencent of the Tencent QQ open SDK (not served). Sharing to QQ
// is a social service that is not rebuilt: like the SDK on a device without QQ, a share ends in
// the listener's onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

    /** The error code the stand-in reports: QQ is not installed here. */
    private static final int ERROR_QQ_NOT_INSTALLED = -6;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", null));
    }
}
