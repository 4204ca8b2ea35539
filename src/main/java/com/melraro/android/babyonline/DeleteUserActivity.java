/*
 * Web screen that loads a fixed delete-user page and exposes this activity to the page's
 * JavaScript as AndroidActivity. When the page calls onDeleteSuccess, the activity returns
 * RESULT_OK and closes.
 */
package com.melraro.android.babyonline;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.melraro.android.WebViewActivity;

public final class DeleteUserActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The URL is put on the intent before super.onCreate, so the extra is already present when
		// the base setup runs.
		getIntent().putExtra("extra-web-url", "https://app.example/wechat/mp/views/deleteuser");
		super.onCreate(savedInstanceState);
		webView.addJavascriptInterface(this, "AndroidActivity");
	}

	@JavascriptInterface
	public final void onDeleteSuccess(String phoneNumber) {
		setResult(RESULT_OK);
		finish();
	}

}
