/*
 * Dialog click handler that ends the login activity with RESULT_OK whichever button was pressed,
 * since which is ignored.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

    final LoginWithVerifyCodeActivity activity;
    FinishOnClickListener(LoginWithVerifyCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
