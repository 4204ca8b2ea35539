/*
 * Opens the account activation web page, sending the open id and access token as request headers
 * when both are present, and returns the registered e-mail and a derived password to the caller
 * once the page reports success.
 */
package com.melraro.android.babyonline;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.melraro.android.WebViewActivity;

import java.util.HashMap;

public class RegisterActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String openid = getIntent().getStringExtra("extra-wechat-open-id");
        String wechat_access_token = getIntent().getStringExtra("extra-wechat-access-token");
        // The URL and headers go onto the intent before super.onCreate, so they are in place when
        // the base activity starts.
        getIntent().putExtra("extra-web-url", "https://portal.example/wechat/mp/views/user_active_page");

        if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(wechat_access_token)) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("app-openid", openid);
            headers.put("app-access-token", wechat_access_token);
            getIntent().putExtra("headers", headers);
        }
        super.onCreate(savedInstanceState);
        // Exposes this activity to page scripts as AndroidActivity, which is how
        // onRegisteredSuccess gets called.
        webView.addJavascriptInterface(this, "AndroidActivity");
    }

    @JavascriptInterface
    public void onRegisteredSuccess(String email, boolean autoLogin) {
        Intent intent = new Intent();
        intent.putExtra("com.Lo.EMAIL", email);
        // password is the last six characters of the e-mail, left-padded with zeros
        String epid = "000000" + email;
        intent.putExtra("com.PASSWORD", epid.substring(epid.length() - 6));
        intent.putExtra("extra-auto-login", autoLogin);

        // RESULT_OK with these extras goes back to the activity that started this one.
        setResult(RESULT_OK, intent);
        finish();
    }
}
