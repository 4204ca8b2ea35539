/*
 * Opens the password-reset page in the inherited web view and exposes this activity to its
 * JavaScript as "AndroidActivity", so the page can call onResetSuccess, which returns the new
 * password to the caller and closes the activity.
 */
package com.melraro.android.babyonline;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.melraro.android.WebViewActivity;

public final class ResetPasswordActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("extra-web-url", "https://service.example/wechat/mp/views/resetpassword");
        super.onCreate(savedInstanceState);
        webView.addJavascriptInterface(this, "AndroidActivity");
    }

    @JavascriptInterface
    public final void onResetSuccess(String password) {
        Intent intent = new Intent();
        intent.putExtra("com.PASSWORD", password);
        setResult(RESULT_OK, intent);
        finish();
    }

}
