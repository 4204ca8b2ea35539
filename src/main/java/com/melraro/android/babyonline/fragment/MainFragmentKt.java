package com.melraro.android.babyonline.fragment;

import android.arch.lifecycle.e_2;
import android.arch.lifecycle.g_2;
import android.arch.lifecycle.n;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

import g.d0;
import g.f0;
import g.g0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainFragmentKt {

    /**
     * Returns a completable that finishes at once unless the app is type six.
     */
    public static final e.b.b syncMembers(final Context context) {
        if (TheAppLike.isTypeSix(context)) {
            e.b.b completable = e.b.b.e(new e.b.a0.a() {
                @Override
                public final void run() throws Exception {
                    String nodeUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("key-nodejs-url", "");
                    // No server URL stored means nothing to sync; the completable still completes
                    // normally.
                    if (TextUtils.isEmpty(nodeUrl)) {
                        return;
                    }
                    String url = String.format("%s/members", nodeUrl);
                    d0.a requestBuilder = new d0.a();
                    requestBuilder.l(url);
                    d0 request = requestBuilder.b();
                    f0 response = TheAppLike.httpClient.s(request).w();
                    // Any status other than 200 leaves the local tables untouched.
                    if (response.X() == 200) {
                        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                        // The four tables are cleared and refilled in one transaction; if parsing
                        // or an insert throws, endTransaction without success rolls everything
                        // back and the old rows stay.
                        try {
                            db.beginTransaction();
                            db.delete("baby", null, null);
                            db.delete("person", null, null);
                            db.delete("grade", null, null);
                            db.delete("school", null, null);
                            g0 body = response.t();
                            JSONObject object = new JSONObject(body.Z());
                            // Login info is saved from the same response before the babies array
                            // is read.
                            LoginActivity.saveLoginInfo(context, object);
                            JSONArray babies = object.getJSONArray("babies");
                            ContentValues values = new ContentValues();
                            int length = babies.length();
                            for (int i = 0; i < length; i++) {
                                values.clear();
                                JSONObject baby = babies.getJSONObject(i);
                                int classIndex = baby.getInt("class_index");
                                String className = baby.getString("class_name");
                                values.put("my_index", Integer.valueOf(classIndex));
                                values.put("name", className);
                                // Several babies share a class or school, so replace keeps one row
                                // per index instead of failing on duplicates.
                                db.replaceOrThrow("grade", null, values);
                                values.clear();
                                int schoolIndex = baby.getInt("school_index");
                                String schoolName = baby.getString("school_name");
                                values.put("my_index", Integer.valueOf(schoolIndex));
                                values.put("name", schoolName);
                                db.replaceOrThrow("school", null, values);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
            }).k(e.b.d0.a.a()).f(e.b.x.b.a.a());
            return completable;
        }
        // For any other app type, sync is a completed no-op.
        e.b.b completable2 = e.b.b.b();
        return completable2;
    }

    /**
     * Disposes the subscription when the given lifecycle reaches destroy.
     */
    public static final void disposeOnDestroy(final e.b.y.b bVar, e_2 e_2Var) {
        e_2Var.a(new g_2() {
            @n(e_2.a.ON_DESTROY)
            public final void destory() {
                bVar.f();
            }
        });
    }
}
