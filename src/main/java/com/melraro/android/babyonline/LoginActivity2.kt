/*
 * Hosts a web login page whose script calls back into the activity through the object registered
 * as AndroidActivity. The page can ask onGetData for device details, then report a completed login
 * through onLoginSuccess or a new registration through onRegisteredSuccess. A successful login
 * puts the returned cookies into the process-wide CookieManager, saves the session token, records
 * the phone number and node URL in default shared preferences, stores the login content in the
 * local database and opens MainActivity. A registration instead hands the user name, a derived
 * password and an auto-login flag back to the caller.
 */
package com.melraro.android.babyonline

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.webkit.JavascriptInterface
import com.melraro.android.WebViewActivity
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper
import org.json.JSONObject
import java.net.CookieHandler
import java.net.CookieManager
import java.net.URI
import java.net.URISyntaxException

class LoginActivity2:WebViewActivity() {

    /**
     * Extra key under which onRegisteredSuccess returns the page's auto-login flag to the calling
     * activity.
     */
    private val autoLoginExtraKey = "extra-auto-login"

    // Cookies are stored for the plain http root of the node's host.
    private fun toHttpRoot(uri:URI):URI {
        return try {

            URI("http", uri.host, "/", null)
        } catch (ex:URISyntaxException) {
            uri
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Overwrites any URL the caller passed under this extra key, and it is written before
        // super.onCreate runs.
        intent.putExtra("extra-web-url", "https://wechat.vendor.example/wechat/mp/views/applogin")
        super.onCreate(savedInstanceState)

        // JavaScript must be on for the page to reach the AndroidActivity bridge; DOM and database
        // storage let the page keep its own web storage.
        webView.settings.apply {
            javaScriptEnabled = true
            databaseEnabled = true
            domStorageEnabled = true
        }
        // Only methods marked @JavascriptInterface are callable from the page's script under the
        // name AndroidActivity.
        webView.addJavascriptInterface(this, "AndroidActivity")

    }

    @JavascriptInterface
    fun onGetData():String
    {
        // Built fresh on each call and handed to the page's script as one JSON string holding
        // device, clientType, version and model.
        val object2 = JSONObject()
        object2.put("device", TheAppLike.getAndroidId(this))
        object2.putOpt("clientType", "aCareBaby")
        object2.putOpt("version", "2.0.21.0222.483e95a")
        object2.putOpt("model", android.os.Build.MODEL)

        return object2.toString()
    }

    @JavascriptInterface
    fun onLoginSuccess(data:String)
    {
        // Text that is not JSON, or a missing key below, throws JSONException, which this method
        // does not catch.
        val response = JSONObject(data)

        // The error code may carry a 0x prefix, for example "0x0", which is stripped to "0" before
        // the numeric check.
        var errorCode = response.getString("errorcode")
        if (errorCode.startsWith("0x"))
        {
            errorCode = errorCode.substring(2)
        }

        // a failed login (its message is on the page) stores nothing
        if (errorCode.toInt() != 0) return
        // All of these keys are read before any state is stored, so a response missing one throws
        // before the cookie store or preferences change.
        val set_cookie = response.getJSONArray("sub_platform_set_cookie")
        val content = response.getJSONObject("content")
        val node_url = response.getString("node_url")
        val platform_index = response.getInt("platform_index")
        val mobilephone = response.getString("mobilephone")


        // The cast requires a java.net.CookieManager to be installed as the default handler.
        val cookieManager = CookieHandler.getDefault() as CookieManager


        val list = ArrayList<String>()
        (0 until set_cookie.length()).forEach { index ->
            list.add(set_cookie.getString(index))
        }

        // CookieManager.put matches the Set-Cookie header name ignoring case, so the lowercase key
        // is still read.
        val map = LinkedHashMap<String, List<String>>()
        map["set-cookie"] = list

        val uri = URI.create(node_url)
        cookieManager.put(toHttpRoot(uri), map)

        val sessionId = content.getString("sessionId")
        AppHelper.saveToken(this, sessionId)


        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        // oldPhone is null on first login, so any non-empty number then triggers onPhoneChanged
        // with a null old value.
        val oldPhone = pref.getString("com.Lo.EMAIL", null)

        if (!TextUtils.isEmpty(mobilephone) && mobilephone != oldPhone) {
            TheAppLike.onPhoneChanged(this, mobilephone, oldPhone)
        }

        // The node URL is also stored under the phone number itself as key, so each number that
        // has logged in keeps its own node URL; key-nodejs-url is what CameraDiscussViewModel
        // reads to build its socket address.
        pref.edit()
                .putString("com.Lo.EMAIL", mobilephone)
                .putString(mobilephone, node_url)
                .putString("key-nodejs-url", node_url)
                .putInt("key-nodejs-idx", platform_index)
                .apply()


        LoginActivity.saveLoginInfo(this, BabyOnlineSQLiteOpenHelper.getDB(),content)

        setResult(Activity.RESULT_OK)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()

    }



    @JavascriptInterface
    fun onRegisteredSuccess(user:String,autoLogin:Boolean)
    {
        val intent = Intent()
        intent.putExtra("com.Lo.EMAIL", user)
        // The password is the last six characters of the user name, left-padded with zeros.
        val pwd = "000000$user"
        // Example: user "12345678" gives "00000012345678" and password "345678"; user "42" gives
        // "00000042" and password "000042".
        intent.putExtra("com.PASSWORD", pwd.substring(pwd.length - 6))
        intent.putExtra(autoLoginExtraKey, autoLogin)
        // Unlike onLoginSuccess, this path stores nothing locally and only hands the credentials
        // and flag back through the result intent.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
