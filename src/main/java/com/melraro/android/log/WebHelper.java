/*
 * Talks to a backend whose base address is kept in default shared preferences under
 * key-nodejs-url. updatePlatformInfo is the method here that fills that entry, either from values
 * cached per platform key or by querying a fixed platform-info endpoint. The Rx methods run their
 * request on an I/O thread and deliver results on the Android main thread. They treat a non-200
 * status and a nonzero errcode field in a JSON reply as errors. requestJsonObjectSync makes the
 * same checks on the calling thread and throws instead.
 */
package com.melraro.android.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melraro.android.babyonline.TheAppLike;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import timber.log.Timber;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHelper {

    /**
     * Sends a DELETE to the base URL plus urlPath. The base URL is read when this method is
     * called, not at subscription, so a Completable built before the preference changes keeps the
     * old value.
     */
    public static Completable requestCompletable(final String urlPath) {
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance)
                .getString("key-nodejs-url", null);
        return Completable.create(e -> {
            Request.Builder builder = new Request.Builder();
            Request request = builder
                    .url(nodeJSURL + urlPath)
                    .delete()
                    .build();
            Response response = TheAppLike.httpClient.newCall(request).execute();
            final int i = response.code();
            if (i == 200) {
                // A body that is not a JSON object is ignored by the empty catch, and the call
                // still completes. Only a parsed object with a nonzero errcode, e.g.
                // {"errcode":12}, becomes a StatusCodeException(12).
                String s = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int errcode = jsonObject.optInt("errcode", 0);
                    if (errcode != 0) {
                        Logger2.warn("WebHelper", s);
                        e.onError(new TheAppLike.StatusCodeException(jsonObject.optInt("errcode")));
                        return;
                    }
                } catch (Exception extra) {

                }
                e.onComplete();
            } else {
                response.close();
                e.onError(new TheAppLike.HttpErrorException(i));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Single<JSONArray> requestJsonArray(final String path) {
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance).getString("key-nodejs-url", null);
        return Single.<JSONArray>create(e -> {
            Request.Builder builder = new Request.Builder();
            Request request = builder.url(nodeJSURL + path).build();
            Response response = TheAppLike.httpClient.newCall(request).execute();
            // The errcode probe parses the body as an object first. A normal array body makes that
            // throw, the catch swallows it, and the body is then parsed as a JSONArray; a
            // JSONException there reaches onError.
            if (response.code() == 200) {
                String s = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int errcode = jsonObject.optInt("errcode", 0);
                    if (errcode != 0) {
                        Logger2.warn("WebHelper", s);
                        e.onError(new TheAppLike.StatusCodeException(jsonObject.optInt("errcode")));
                        return;
                    }
                } catch (Exception extra) {
                }
                e.onSuccess(new JSONArray(s));
            } else {
                response.close();
                e.onError(new TheAppLike.HttpErrorException(response.code()));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Single<JSONObject> requestJsonObject(final String path) {
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance).getString("key-nodejs-url", null);
        return Single.<JSONObject>create(e -> {
            Request.Builder builder = new Request.Builder();
            Request request = builder.url(nodeJSURL + path).build();
            Response response = TheAppLike.httpClient.newCall(request).execute();
            if (response.code() == 200) {
                String s = response.body().string();
                // Unlike the array variant, a body that is not a JSON object throws here, and the
                // JSONException goes to onError.
                JSONObject jsonObject = new JSONObject(s);
                int errcode = jsonObject.optInt("errcode", 0);
                if (errcode != 0) {
                    Logger2.warn("WebHelper", s);
                    e.onError(new TheAppLike.StatusCodeException(jsonObject.optInt("errcode")));
                } else {
                    e.onSuccess(jsonObject);
                }
            } else {
                response.close();
                e.onError(new TheAppLike.HttpErrorException(response.code()));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Blocks the calling thread for the whole round trip, so it must not run on the main thread.
     * It returns the parsed object only when the status is 200 and errcode is absent or 0.
     */
    public static JSONObject requestJsonObjectSync(final String path) throws IOException {
        JSONObject jsonObject = null;
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance).getString("key-nodejs-url", null);

        OkHttpClient client = TheAppLike.httpClient;
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(nodeJSURL + path).build();

        long lastTime = SystemClock.elapsedRealtime();
        try {
            Timber.d("getObjectSync of %s", path);
            Response response = client.newCall(request).execute();

            if (response.code() == 200) {
                try {
                    String s = response.body().string();
                    jsonObject = new JSONObject(s);
                    int errcode = jsonObject.optInt("errcode", 0);
                    if (errcode != 0) {
                        Timber.i("getObjectSync of %s return %d", path, errcode);
                        throw new TheAppLike.StatusCodeException(jsonObject.optInt("errcode"));
                    } else {
                        Timber.i("getObjectSync of %s ok..%s", path, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Timber.e(e, "getObjectSync of %s", path);
                    throw new IOException(e);
                }
                return jsonObject;
            } else {
                response.close();
                throw new TheAppLike.HttpErrorException(response.code());
            }
        } finally {
            // Runs on every exit, including thrown exceptions, so the elapsed milliseconds are
            // logged for failed calls too.
            Timber.d("getObjectSync of %s spend %d", path, (SystemClock.elapsedRealtime() - lastTime));
        }
    }


    /**
     * Returns 0 on success. Otherwise it returns the HTTP status for a non-200 reply, the server's
     * errcode, 9003 for an unparseable address, 9004 for an IOException, or 9005 for a
     * JSONException such as a missing address or id field. The network call runs synchronously on
     * the caller's thread.
     */
    public static int updatePlatformInfo(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String nodeJSURL = sp.getString(key, null);
        int platformId = sp.getInt(key + "_platform_id", 0);
        // The cache is used only if the URL stored under key is non-empty and parses, and the
        // stored platform id is nonzero. For example, a saved id of 0 forces a fresh request even
        // when the URL is valid.
        boolean needRequest = TextUtils.isEmpty(nodeJSURL)
                || platformId == 0
                || HttpUrl.parse(nodeJSURL) == null
                ;
        String servicePhoneNumber;
        if (needRequest) {

            OkHttpClient client = TheAppLike.httpClient;
            Request.Builder builder = new Request.Builder();
            Request request = builder.url("https://backend.example/api/platformInfo/" + key).build();
            try {

                Response response = client.newCall(request).execute();
                if (response.code() != 200) {
                    response.close();
                    return response.code();
                }

                String s = response.body().string();
                JSONObject jsonObject = new JSONObject(s);

                int errcode = jsonObject.optInt("errcode");
                if (errcode != 0) {
                    return errcode;
                }

                nodeJSURL = jsonObject.getString("address");
                servicePhoneNumber = jsonObject.optString("servicePhoneNumber");
                int id = jsonObject.getInt("id");
                if (HttpUrl.parse(nodeJSURL) == null) {
                    return 9003;//URL invalid
                }

                if (!TextUtils.isEmpty("")) {
                    nodeJSURL = "";
                    id = 10;
                }

                // Stores the result under the per-key cache entries, so later calls skip the
                // request, and under the shared key-nodejs-url and key-nodejs-idx entries the
                // request methods read. apply() updates memory at once and writes to disk in the
                // background.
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
                Timber.e(e);
                return 9004;//IOException
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.e(e);
                return 9005;//JSONException
            }
        } else {
            // On the cached path this only copies the per-key values into the shared entries. The
            // service phone number stays as previously stored.
            sp.edit()
                    .putString("key-nodejs-url", nodeJSURL)
                    .putInt("key-nodejs-idx", platformId)
                    .apply();
        }
        return 0;//success
    }

    /**
     * Posts the pairs as a JSON object body; e.g. postJson("/x", "a", 1, "b", "y") sends
     * {"a":1,"b":"y"}. Keys go through String.valueOf, so a null key becomes the string "null".
     * The reply is handled as in requestCompletable.
     */
    public static Completable postJson(final String path, final Object... argv) {
        final String nodeJSURL = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance).getString("key-nodejs-url", null);
        return Completable.create(e -> {

            // argv holds alternating key/value pairs
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < argv.length; i++) {
                // The index advances twice per pass: argv[i++] reads the key and moves i to the
                // value, and the loop's i++ then moves past that value.
                jsonObject.put(String.valueOf(argv[i++]), argv[i]);
            }

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));

            Request.Builder builder = new Request.Builder();
            Request request = builder
                    .url(nodeJSURL + path)
                    .post(body)
                    .build();
            Response response = TheAppLike.httpClient.newCall(request).execute();
            final int i = response.code();
            if (i == 200) {
                String s = response.body().string();
                try {
                    JSONObject jsonObject2 = new JSONObject(s);
                    int errcode = jsonObject2.optInt("errcode", 0);
                    if (errcode != 0) {
                        Logger2.warn("WebHelper", s);
                        e.onError(new TheAppLike.StatusCodeException(jsonObject2.optInt("errcode")));
                        return;
                    }
                } catch (Exception extra) {

                }
                e.onComplete();
            } else {
                response.close();
                e.onError(new TheAppLike.HttpErrorException(i));
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
