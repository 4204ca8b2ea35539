/*
 * Shows the registration agreement page in a web view and, once the user agrees, opens
 * registration and passes its result back to this screen's caller. The agree control stays hidden
 * until the page has loaded.
 */
package com.melraro.android.lnas.babyonline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.RegisterActivity;
import com.melraro.android.kfkt.R;

public final class RegisterUserAgreement extends WebViewActivity {

  /**
   * Forwards the WeChat open id and access token from the launching intent only when the open id
   * is non-empty, then opens registration for a result.
   */
  public final void onAgree(View view) {
    Context context = RegisterUserAgreement.this;
    String wechatOpenId = RegisterUserAgreement.this.getIntent().getStringExtra("extra-wechat-open-id");
    String wechatAccessToken = RegisterUserAgreement.this.getIntent().getStringExtra("extra-wechat-access-token");
    Intent intent = new Intent(context, RegisterActivity.class);
    if (!TextUtils.isEmpty(wechatOpenId)) {
      intent.putExtra("extra-wechat-open-id", wechatOpenId);
      intent.putExtra("extra-wechat-access-token", wechatAccessToken);
    }
    // The result comes back in onActivityResult under request code 4097.
    startActivityForResult(intent, 4097);
  }

  @Override
  protected void setupContentView() {
    setContentView(R.layout.activity_register_user_agreement);
  }

  @Override
  protected void onPageLoaded(WebView webView) {
    super.onPageLoaded(webView);
    View agreeView = findViewById(R.id.agreement_agree);
    agreeView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Hands the registration result code and data back to this screen's caller, then closes the
    // agreement screen.
    if (requestCode == 4097) {
      setResult(resultCode, data);
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The page address and title extras are put on the launching intent before super.onCreate
    // runs.
    this.getIntent().putExtra("extra-web-url", "file:///android_asset/user_register_agreement.html");
    this.getIntent().putExtra("extra-title", "\u6ce8\u518c\u534f\u8bae");
    super.onCreate(savedInstanceState);
    // The agree control starts hidden; onPageLoaded shows it once the agreement page has loaded.
    View agreeView = findViewById(R.id.agreement_agree);
    agreeView.setVisibility(View.GONE);
  }

}
