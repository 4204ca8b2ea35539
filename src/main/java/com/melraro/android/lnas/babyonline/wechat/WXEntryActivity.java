/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the incoming intent to
 * IWXAPI.handleIntent, which calls onResp with the result. A successful login response carries a
 * code that is exchanged for an access token over HTTP on an IO thread. The raw JSON reply is
 * saved in the default SharedPreferences, then MainActivity is started with the openid and
 * access_token. Other results close the activity, some with a toast.
 */
package com.melraro.android.lnas.babyonline.wechat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.kfkt.R;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.reactivex.Single;

import okhttp3.Request;

import timber.log.Timber;

import org.json.JSONObject;

/**
 * 微信回调页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq request) {
        request.getType();
    }

    @Override
    public void onResp(BaseResp response) {
        // Holds the string resource for the toast that follows the switch; only the cases that
        // break out of the switch reach it.
        int result = 0;
        switch (response.errCode) {
            case -4:
                result = R.string.errcode_deny;
                break;
            case -2:
                // This case closes the activity with no message.
                finish();
                return;
            case 0:
                // A login response carries a one-time code, which requestAccessToken exchanges for
                // a token.
                if (response instanceof com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) {
                    com.tencent.mm.opensdk.modelmsg.SendAuth.Resp authResponse = (com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) response;
                    final String code = authResponse.code;
                    Log.e("TAG_WX_CODE", code);
                    // The network call runs on the IO scheduler, and the results are handled on
                    // the main thread, where starting an activity and showing toasts happen.
                    requestAccessToken(code)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(accessToken -> {
                                Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                intent.putExtra("openid", accessToken.optString("openid"));
                                intent.putExtra("access_token", accessToken.optString("access_token"));
                                startActivity(intent);
                                finish();
                            }, throwable -> {
                                Timber.e(throwable);
                                Toast.makeText(WXEntryActivity.this, R.string.errcode_unknown, Toast.LENGTH_LONG).show();
                                finish();
                            });
                } else if (response instanceof SendMessageToWX.Resp) {
                    if (!TextUtils.isEmpty(response.transaction) && response.transaction.indexOf("collect_") != -1) {
                    }
                    finish();
                }
                // Returns early so that the trailing finish and toast do not run; the login branch
                // finishes later from its callbacks.
                return;
            default:
                result = R.string.errcode_unknown;
                break;
        }
        // Reached by the deny and unknown cases: the activity closes and the chosen message is
        // shown.
        finish();
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // Dispatches the launching intent to onReq or onResp with this activity as the handler.
        api.handleIntent(getIntent(), this);
    }

    private Single<JSONObject> requestAccessToken(final String code) {
        return Single.fromCallable(() -> {
            final String appId = "YOUR_WECHAT_APP_ID";
            final String secret = "YOUR_WECHAT_APP_SECRET";
            // Builds the OAuth access-token URL from the app id, the secret and the code, with
            // grant_type authorization_code.
            Request request = new Request.Builder().url(
                    String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                            appId,
                            secret,
                            code
                    )
            ).build();
            // A blocking execute, which is allowed here because the caller subscribes on the IO
            // scheduler; the whole body is read into a string.
            final String jsonData = TheAppLike.httpClient.newCall(
                    request
            ).execute().body().string();
            final JSONObject jsonObject = new JSONObject(jsonData);
            // A missing errcode counts as 0, which is success; any other value throws and leads to
            // the error branch in onResp.
            final int errcode = jsonObject.optInt("errcode", 0);
            if (errcode != 0) throw new IllegalStateException("微信请求出错");
            Timber.d("获取 openid 结果:");
            Timber.d(jsonObject.optString("openid"));
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Keeps the full reply text under key-access-token-json; apply writes it
            // asynchronously.
            preferences.edit().putString("key-access-token-json", jsonData).apply();
            return jsonObject;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the latest callback, which is then
        // handled like the one in onCreate.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
}
