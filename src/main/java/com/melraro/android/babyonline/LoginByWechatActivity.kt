/*
 * Opens an account activation page, passing the access token and openid from its own start intent
 * as query parameters, and waits for the page to call onRegisteredSuccess2 through the
 * AndroidActivity bridge. That callback stores the page's single sub-platform cookie under the
 * node URL in the default CookieManager, saves the session token, and returns the phone number and
 * raw login response to the caller with RESULT_OK. Any failure while parsing or storing ends the
 * activity with RESULT_CANCELED instead.
 */
package com.melraro.android.babyonline

import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.melraro.android.WebViewActivity
import okhttp3.HttpUrl
import timber.log.Timber
import java.net.CookieHandler
import java.net.CookieManager
import org.json.JSONObject

class LoginByWechatActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("extra-web-url", StringBuilder().apply {
            append("https://kfkt.vendor.example/wechat/mp/views/user_active_page")
            // A missing extra is appended as the text null, since getStringExtra then returns
            // null.
            append("?app_access_token=").append(intent.getStringExtra("access_token"))
            append("&app_openid=").append(intent.getStringExtra("openid"))
            append("&app_version=").append("2.0.21.0222.483e95a")
            append("&&app_client_type=").append("aCareBaby")
        }.toString())

        super.onCreate(savedInstanceState)
        webView.addJavascriptInterface(this, "AndroidActivity")
    }

    @JavascriptInterface
    fun onRegisteredSuccess2(phoneNumber: String, subplatformSetCookie: String, loginResponse: String) {
        Timber.d("onRegisteredSuccess2")

        // Every step sits in one try block, so any exception yields RESULT_CANCELED; steps that
        // already ran, such as the cookie put, are not undone.
        try {
            val resultJson = JSONObject(loginResponse)

            val contentJson = resultJson.getJSONObject("content");
            val nodeUrl = resultJson.getString("node_url")

            val set_cookie: MutableList<String> = ArrayList()
            set_cookie.add(subplatformSetCookie)
            // Only the one cookie string from the page is stored, unlike the array handled by
            // LoginActivity2.
            val headers: Map<String, List<String>> = mapOf(Pair("Set-Cookie", set_cookie))
            val cookieManager = CookieHandler.getDefault() as CookieManager

            val nodejsUrl = HttpUrl.parse(nodeUrl)

            // HttpUrl.parse returns null for a URL it cannot parse, such as one without an http or
            // https scheme; the thrown exception sends that case to the catch block.
            val url = nodejsUrl ?: throw NullPointerException()

            // Here the cookie is stored under the full node URL, path included, rather than under
            // a host root.
            cookieManager.put(url.uri(), headers)

            val sessionId = contentJson.getString("sessionId")

            Timber.d("token received")


            AppHelper.saveToken(this@LoginByWechatActivity, sessionId)

            // A new result intent, separate from the start intent, carries the phone number and
            // the unparsed login response.
            val intent = Intent()
            intent.putExtra("phoneNumber", phoneNumber)
            intent.putExtra("loginResponse", loginResponse)

            setResult(RESULT_OK, intent)
            finish()

        } catch (ex:Exception)
        {
            Timber.e(ex,"微信登录失败.")
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
