package com.melraro.android.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melraro.android.babyonline.TheAppLike;

import e.b.b;
import e.b.s;
import e.b.x.b.a;

import g.a0;
import g.d0;
import g.e0;
import g.f0;
import g.v;
import g.y;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHelper {

    public static b requestCompletable(final String urlPath) {
        // The base URL is read once, when the Completable is built, so a later updatePlatformInfo
        // does not affect an already built request.
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance)
                .getString("key-nodejs-url", null);
        return b.c(e -> {
            d0.a builder = new d0.a();
            d0 request = builder
                    .l(nodeJSURL + urlPath)
                    .d()
                    .b();
            f0 response = TheAppLike.httpClient.s(request).w();
            final int i = response.X();
            if (i == 200) {
                String s = response.t().Z();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A missing errcode counts as success; only a nonzero value fails the stream.
                    int errcode = jsonObject.optInt("errcode", 0);
                    if (errcode != 0) {
                        Logger2.warn("WebHelper", s);
                        e.a(new TheAppLike.StatusCodeException(jsonObject.optInt("errcode")));
                        return;
                    }
                } catch (Exception extra) {

                }
                e.b();
            } else {
                e.a(new TheAppLike.HttpErrorException(i));
            }
        }).k(e.b.d0.a.a()).f(a.a());
    }

    public static s<JSONArray> requestJsonArray(final String path) {
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance).getString("key-nodejs-url", null);
        return s.b(e -> {
            d0.a builder = new d0.a();
            d0 request = builder.l(nodeJSURL + path).b();
            f0 response = TheAppLike.httpClient.s(request).w();
            if (response.X() == 200) {
                String s = response.t().Z();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int errcode = jsonObject.optInt("errcode", 0);
                    if (errcode != 0) {
                        Logger2.warn("WebHelper", s);
                        e.a(new TheAppLike.StatusCodeException(jsonObject.optInt("errcode")));
                        return;
                    }
                } catch (Exception extra) {
                }
                e.d(new JSONArray(s));
            } else {
                e.a(new TheAppLike.HttpErrorException(response.X()));
            }
        }).l(e.b.d0.a.a()).h(a.a());
    }

    public static s<JSONObject> requestJsonObject(final String path) {
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance).getString("key-nodejs-url", null);
        return s.b(e -> {
            d0.a builder = new d0.a();
            d0 request = builder.l(nodeJSURL + path).b();
            f0 response = TheAppLike.httpClient.s(request).w();
            if (response.X() == 200) {
                String s = response.t().Z();
                // Unlike the array variant, a body that is not a JSON object fails the stream
                // through the thrown exception.
                JSONObject jsonObject = new JSONObject(s);
                int errcode = jsonObject.optInt("errcode", 0);
                if (errcode != 0) {
                    Logger2.warn("WebHelper", s);
                    e.a(new TheAppLike.StatusCodeException(jsonObject.optInt("errcode")));
                } else {
                    e.d(jsonObject);
                }
            } else {
                e.a(new TheAppLike.HttpErrorException(response.X()));
            }
        }).l(e.b.d0.a.a()).h(a.a());
    }

    /**
     * Blocking; must not run on the main thread. Returns only on HTTP 200 with errcode 0, and JSON
     * errors are rethrown as IOException.
     */
    public static JSONObject requestJsonObjectSync(final String path) throws IOException {
        JSONObject jsonObject = null;
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance).getString("key-nodejs-url", null);

        a0 client = TheAppLike.httpClient;
        d0.a builder = new d0.a();
        d0 request = builder.l(nodeJSURL + path).b();

        long lastTime = SystemClock.elapsedRealtime();
        try {
            j.a.a.e("getObjectSync of %s", path);
            f0 response = client.s(request).w();

            if (response.X() == 200) {
                try {
                    String s = response.t().Z();
                    jsonObject = new JSONObject(s);
                    int errcode = jsonObject.optInt("errcode", 0);
                    if (errcode != 0) {
                        j.a.a.i("getObjectSync of %s return %d", path, errcode);
                        throw new TheAppLike.StatusCodeException(jsonObject.optInt("errcode"));
                    } else {
                        j.a.a.i("getObjectSync of %s ok..%s", path, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    j.a.a.k(e, "getObjectSync of %s", path);
                    throw new IOException(e);
                }
                return jsonObject;
            } else {
                throw new TheAppLike.HttpErrorException(response.X());
            }
        } finally {
            // Runs on success and failure alike, so the elapsed time is always logged.
            j.a.a.e("getObjectSync of %s spend %d", path, (SystemClock.elapsedRealtime() - lastTime));
        }
    }


    /**
     * Returns 0 on success, an HTTP status or server errcode on failure, or 9003, 9004 or 9005 for
     * an invalid URL, an IOException or a JSONException.
     */
    public static int updatePlatformInfo(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String nodeJSURL = sp.getString(key, null);
        int platformId = sp.getInt(key + "_platform_id", 0);
        // The network is skipped when a usable URL and a nonzero id are already cached under this
        // key.
        boolean needRequest = TextUtils.isEmpty(nodeJSURL)
                || platformId == 0
                || v.l(nodeJSURL) == null
                ;
        String servicePhoneNumber;
        if (needRequest) {

            a0 client = TheAppLike.httpClient;
            d0.a builder = new d0.a();
            d0 request = builder.l("https://backend.example/api/platformInfo/" + key).b();
            try {

                f0 response = client.s(request).w();
                if (response.X() != 200) {
                    return response.X();
                }

                String s = response.t().Z();
                JSONObject jsonObject = new JSONObject(s);

                // Here a missing errcode also reads as 0, the success path.
                int errcode = jsonObject.optInt("errcode");
                if (errcode != 0) {
                    return errcode;
                }

                nodeJSURL = jsonObject.getString("address");
                servicePhoneNumber = jsonObject.optString("servicePhoneNumber");
                int id = jsonObject.getInt("id");
                // The address must parse as an HTTP URL before anything is stored.
                if (v.l(nodeJSURL) == null) {
                    return 9003;//URL invalid
                }

                if (!TextUtils.isEmpty("")) {
                    nodeJSURL = "";
                    id = 10;
                }

                // Both the per-key cache and the active key-nodejs-url and key-nodejs-idx are
                // written in one edit, so they change together.
                sp.edit()
                        .putString(key, nodeJSURL)
                        .putInt(key + "_platform_id", id)
                        .putString("key-nodejs-url", nodeJSURL)
                        .putInt("key-nodejs-idx", id)
                        .putString("service_phone_number", servicePhoneNumber)
                        .apply();
                return 0;

            } catch (IOException e) {
                e.printStackTrace();
                j.a.a.c(e);
                return 9004;//IOException
            } catch (JSONException e) {
                e.printStackTrace();
                j.a.a.c(e);
                return 9005;//JSONException
            }
        } else {
            // The cached platform becomes the active one without a network call.
            sp.edit()
                    .putString("key-nodejs-url", nodeJSURL)
                    .putInt("key-nodejs-idx", platformId)
                    .apply();
        }
        return 0;//success
    }

    public static b postJson(final String path, final Object... argv) {
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance).getString("key-nodejs-url", null);
        return b.c(e -> {

            // argv holds alternating key/value pairs
            JSONObject jsonObject = new JSONObject();
            // The loop index moves twice per pass, so ("a", 1, "b", 2) gives {"a":1,"b":2}; an odd
            // trailing key reads past the array end and fails the stream.
            for (int i = 0; i < argv.length; i++) {
                jsonObject.put(String.valueOf(argv[i++]), argv[i]);
            }

            // The body is the JSON text sent as UTF-8 JSON; with no pairs it is "{}".
            e0 body = e0.c(y.e("application/json; charset=utf-8"), String.valueOf(jsonObject));

            d0.a builder = new d0.a();
            d0 request = builder
                    .l(nodeJSURL + path)
                    .j(body)
                    .b();
            f0 response = TheAppLike.httpClient.s(request).w();
            final int i = response.X();
            if (i == 200) {
                String s = response.t().Z();
                try {
                    JSONObject jsonObject2 = new JSONObject(s);
                    int errcode = jsonObject2.optInt("errcode", 0);
                    if (errcode != 0) {
                        Logger2.warn("WebHelper", s);
                        e.a(new TheAppLike.StatusCodeException(jsonObject2.optInt("errcode")));
                        return;
                    }
                } catch (Exception extra) {

                }
                e.b();
            } else {
                e.a(new TheAppLike.HttpErrorException(i));
            }

        }).k(e.b.d0.a.a()).f(a.a());
    }
}
