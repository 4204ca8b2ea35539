/*
 * syncMembers returns a Completable. When TheAppLike.isTypeSix holds, it downloads "<node
 * url>/members" and rebuilds the baby, person, grade and school tables from the JSON in one SQLite
 * transaction. disposeOnDestroy ties a Disposable to a Lifecycle's destruction. The Completable
 * does nothing until subscribed, does its work on the io scheduler and reports on the main thread.
 */
package com.melraro.android.babyonline.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainFragmentKt {

    public static final Completable syncMembers(final Context context) {
        if (TheAppLike.isTypeSix(context)) {
            Completable completable = Completable.fromAction(new Action() {
                @Override
                public final void run() throws Exception {
                    String nodeUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("key-nodejs-url", "");
                    // A missing or empty node URL completes without any request or database
                    // change.
                    if (TextUtils.isEmpty(nodeUrl)) {
                        return;
                    }
                    String url = String.format("%s/members", nodeUrl);
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    Request request = requestBuilder.build();
                    // execute blocks until the response arrives, which is why the action runs on
                    // Schedulers.io(). A network failure throws and reaches the subscriber as an
                    // error.
                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    // Only status 200 is handled. Any other code closes the response and completes
                    // normally, leaving the tables untouched.
                    if (response.code() == 200) {
                        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                        try {
                            db.beginTransaction();
                            // The four tables are cleared inside the transaction. If parsing or an
                            // insert throws, endTransaction runs without setTransactionSuccessful
                            // and rolls back, so the old rows remain and the error reaches the
                            // subscriber.
                            db.delete("baby", null, null);
                            db.delete("person", null, null);
                            db.delete("grade", null, null);
                            db.delete("school", null, null);
                            ResponseBody body = response.body();
                            // string() reads the whole body into memory and closes it.
                            JSONObject object = new JSONObject(body.string());
                            // Users and babies are saved from the same response before the babies array
                            // is read.
                            LoginActivity.saveUsersAndBabies(context, object);
                            JSONArray babies = object.getJSONArray("babies");
                            ContentValues values = new ContentValues();
                            int length = babies.length();
                            for (int i = 0; i < length; i++) {
                                // One ContentValues is reused, so it is cleared before each grade
                                // and school row to keep fields from carrying over.
                                values.clear();
                                JSONObject baby = babies.getJSONObject(i);
                                int classIndex = baby.getInt("class_index");
                                String className = baby.getString("class_name");
                                values.put("my_index", Integer.valueOf(classIndex));
                                values.put("name", className);
                                // replaceOrThrow replaces a row on a unique-constraint conflict
                                // and throws on other errors, which aborts the whole sync through
                                // the rollback above.
                                db.replaceOrThrow("grade", null, values);
                                values.clear();
                                int schoolIndex = baby.getInt("school_index");
                                String schoolName = baby.getString("school_name");
                                values.put("my_index", Integer.valueOf(schoolIndex));
                                values.put("name", schoolName);
                                db.replaceOrThrow("school", null, values);
                            }
                            // Only reached when every baby entry was parsed and written, which
                            // makes the deletes and inserts commit together.
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        response.close();
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            return completable;
        }
        // Other contexts get an already completed Completable, so callers can subscribe the same
        // way either way.
        return Completable.complete();
    }

    /**
     * Adds an observer that disposes bVar when the lifecycle reaches ON_DESTROY. Unlike
     * DisposeOnStop, it keeps the subscription alive through stop and restart.
     */
    public static final void disposeOnDestroy(final Disposable bVar, Lifecycle e_2Var) {
        e_2Var.addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public final void destory() {
                bVar.dispose();
            }
        });
    }
}
