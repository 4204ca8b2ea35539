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

import d.h.d.a.b.b;
import d.h.d.a.d.f_2;
import d.h.d.a.f.c_2;
import d.h.d.a.f.d_2;

import e.b.s;

import g.d0;

import j.a.a;

import org.json.JSONObject;

/**
 * 微信回调页面
 */
public class WXEntryActivity extends Activity implements d_2 {
    private c_2 api;

    @Override
    public void a(d.h.d.a.b.a request) {
        request.c();
    }

    @Override
    public void b(b response) {
        int result = 0;
        switch (response.a) {
            case -4:
                result = R.string.errcode_deny;
                break;
            case -2:
                finish();
                return;
            case 0:
                if (response instanceof d.h.d.a.d.d_2) {
                    d.h.d.a.d.d_2 authResponse = (d.h.d.a.d.d_2) response;
                    final String code = authResponse.c;
                    Log.e("TAG_WX_CODE", code);
                    requestAccessToken(code)
                            .l(e.b.d0.a.a())
                            .h(e.b.x.b.a.a())
                            .i(accessToken -> {
                                Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                intent.putExtra("openid", accessToken.optString("openid"));
                                intent.putExtra("access_token", accessToken.optString("access_token"));
                                startActivity(intent);
                                finish();
                            });
                } else if (response instanceof f_2) {
                    if (!TextUtils.isEmpty(response.b_3) && response.b_3.indexOf("collect_") != -1) {
                    }
                    finish();
                }
                return;
            default:
                result = R.string.errcode_unknown;
                break;
        }
        finish();
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = d.h.d.a.f.f_2.b(this, "YOUR_WECHAT_APP_ID", false);
        api.b(getIntent(), this);
    }

    private s<JSONObject> requestAccessToken(final String code) {
        return s.f(() -> {
            final String appId = "YOUR_WECHAT_APP_ID";
            final String secret = "YOUR_WECHAT_APP_SECRET";
            d0 request = new d0.a().l(
                    String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                            appId,
                            secret,
                            code
                    )
            ).b();
            final String jsonData = TheAppLike.httpClient.s(
                    request
            ).w().t().Z();
            final JSONObject jsonObject = new JSONObject(jsonData);
            final int errcode = jsonObject.optInt("errcode", 0);
            if (errcode != 0) throw new IllegalStateException("微信请求出错");
            a.e("获取 openid 结果:");
            a.e(jsonObject.optString("openid"));
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putString("key-access-token-json", jsonData).apply();
            return jsonObject;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.b(intent, this);
    }
}
