/*
 * Logs the user in with a phone number, a password handed over in the launching intent, and a
 * freshly obtained verification code, then reports that the account was rebound. The inherited
 * base class supplies the phone number, the code, and the hook called when the code arrives. The
 * login runs off the main thread, and its result is shown back on the main thread.
 */
package com.melraro.android.babyonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.melraro.android.kfkt.R;

import app.support.ErrorMessages;

/**
 * 使用验证码登录并重新绑定
 */
public class LoginWithVerifyCodeActivity extends BaseVerifyActivity {

    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Null if the launching intent carries no such extra; it is passed to the login call
        // unchanged.
        password = intent.getStringExtra("com.PASSWORD");
    }

    @Override
    public void onVerifyCodeGotten(View v) {
        super.onVerifyCodeGotten(v);
        // Nothing is sent until the base class has filled in a non-empty code.
        if (TextUtils.isEmpty(verifyCode)){
            return;
        }

        ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading));

        AsyncTask.execute(() -> {
            // Runs on AsyncTask's shared background executor. A result of 0 means success; any
            // other code is turned into a message by ErrorMessages.
            int code = LoginActivity.login(
                    getApplicationContext(),
                    phoneNumber,
                    password,
                    verifyCode,
                    null);

            runOnUiThread(() -> {
                dialog.dismiss();
                if (code == 0){
                    // Skips the dialog if the activity is already closing, to avoid attaching a
                    // dialog to a finishing window.
                    if (!isFinishing()){
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.login_success_and_rebinded))
                                .setPositiveButton(android.R.string.ok, new FinishOnClickListener(this))
                                .show();
                    }
                } else {
                    Toast.makeText(this, String.format("%s", ErrorMessages.formatError(this, code)), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
