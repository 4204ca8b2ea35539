/*
 * Runs the sign-in screen and the whole sign-in sequence behind it. onCreate marks the window
 * secure and checks the app signature, emulator, root and device validity, and only then calls
 * showLoginForm to wire the form, which starts in WeChat mode. startLogin captures the form into
 * the email and password fields and runs one LoginTask at a time. On its background thread, login
 * calls doLogin, which posts to the node URL and retries once on failure. It then calls
 * saveLoginInfo, which writes the user, babies, classes and schools to SQLite and preferences and
 * then calls syncServerData for parallel fetches. onPostExecute turns the integer result into
 * dialogs or proceedAfterLogin, and request codes 4097 and 4417 to 4422 bring sub-screens back
 * through onActivityResult.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.BindBabyActivity;
import com.melraro.android.DeviceChecker;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.Baby;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babyonline.data.PrizeType;
import com.melraro.android.babyonline.v2.BabyDataStore;
import com.melraro.android.babyonline.view.VerificationCodeInput;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.RegisterUserAgreement;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.support.ErrorMessages;

import timber.log.Timber;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag for the request and completion messages written by the syncServerData worker tasks.
     */
    private static final String TAG = "LoginActivity";

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private LoginTask loginTask = null;

    /**
     * Filled by startLogin from the inputs before a task starts; the LoginTask background thread
     * and proceedAfterLogin read them later, so they hold the values of the latest attempt rather
     * than the live text.
     */
    private String email;
    private String password;
    /**
     * Forwarded as the key-access-token-json extra when showUserCannotBindDialog opens the
     * verify-code login screen.
     */
    String accessTokenJson;

    // UI references.
    private EditText emailInput;
    private EditText passwordInput;
    private View clearUserButton;
    private View clearPasswordButton;
    private View passwordHelpButton;
    /**
     * Set by the captcha dialog when its input completes; doInBackground reads it and resets it to
     * an empty string, so a code goes out only with the next attempt.
     */
    private String captchaCode;

    // 微信API
    private IWXAPI wechatApi;

    // 是否使用微信登录
    boolean wechatLoginMode = true;


    /**
     * Continuation is wrapped in a Runnable so it can run either at once or from the ignore button
     * of the short-password prompt. For a type six user with no current baby it offers binding
     * (4421) or quitting; for an empty name it forces a profile edit (4417); otherwise it stores
     * the user JSON and opens MainActivity. The cursor is closed in the finally block on every
     * path, including the early return after a dialog.
     */
    private void proceedAfterLogin() {
        Runnable continueRunnable = () -> {
            Cursor cursor = TheAppLike.queryCurrentBaby(this);
            try {
                // optString yields an empty string when name is missing and optInt yields 0 for a
                // missing index, so a user without a name takes the must-fix-name branch rather
                // than throwing.
                String name = AppHelper.userInfo.optString("name");
                int useIdx = AppHelper.userInfo.optInt("index");
                // Because of the short-circuit, moveToFirst runs only for a type six user; when it
                // returns true the cursor is left on the first row, which the name-fix branch
                // reads from below.
                if (TheAppLike.isTypeSix(this) && !cursor.moveToFirst()) {

                    if (TheAppLike.isChineseLocale()) {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.not_bounded_to_baby_desc))
                                .setPositiveButton(getString(R.string.bind_baby), (d, w) -> {
                                    // An OK result from the bind screen falls through to
                                    // startLogin in onActivityResult; any other result shows the
                                    // not-bound dialog and finishes.
                                    startActivityForResult(new Intent(this, BindBabyActivity.class), 4421);
                                })
                                .setNegativeButton(R.string.cancel, (dlg, which) -> finish())
                                .setCancelable(false)
                                .show();
                    } else {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.no_baby_found_in_this_account))
                                .setPositiveButton(getString(R.string.quit), (dlg, which) -> finish())
                                .setCancelable(false)
                                .show();
                    }
                    // Leaves the name check for later; the dialog buttons decide what happens
                    // next, and finally still closes the cursor.
                    return;
                }
                if (TextUtils.isEmpty(name)) {
                    if (TheAppLike.isTypeSix(this)) {
                        // Reads the current baby's row that moveToFirst positioned above, so the
                        // profile screen can show which baby the name belongs to.
                        int myIdx = cursor.getInt(cursor.getColumnIndex("my_index"));
                        String myName = cursor.getString(cursor.getColumnIndex("name"));

                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.must_fix_name)
                                .setPositiveButton(android.R.string.ok, (d, w) -> {
                                    Intent intent = new Intent(this, UserProfileActivity.class);
                                    intent.putExtra("extra_user_index", useIdx);
                                    // The same user index goes under two keys, extra_user_index
                                    // and key-my-index, which the profile screen receives side by
                                    // side.
                                    intent.putExtra("key-my-index", useIdx);
                                    intent.putExtra("key-request-modify-name", true);
                                    intent.putExtra("extra-baby-idx", myIdx);
                                    intent.putExtra("extra-baby-name", myName);
                                    startActivityForResult(intent, 4417);
                                })
                                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                                    // commit writes synchronously, so the cleared user info is on
                                    // disk before the token is dropped and the activity finishes;
                                    // a cancelled name fix leaves no stored session.
                                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                                            .edit()
                                            .putString("extra_user_info", null)
                                            .commit();
                                    AppHelper.saveToken(this, null);
                                    finish();
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        // has() guards both reads, so an absent class or school passes null to the
                        // profile screen instead of throwing.
                        String className = AppHelper.userInfo.has("class_name") ? AppHelper.userInfo.getString("class_name") : null;
                        String schoolName = AppHelper.userInfo.has("school_name") ? AppHelper.userInfo.getString("school_name") : null;
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.must_fix_name)
                                .setPositiveButton(android.R.string.ok, (d, w) -> {
                                    Intent intent = new Intent(this, UserProfileActivity.class);
                                    intent.putExtra("extra_user_index", useIdx);
                                    intent.putExtra("key-my-index", useIdx);
                                    intent.putExtra("key-request-modify-name", true);
                                    intent.putExtra("extra-school-name", schoolName);
                                    intent.putExtra("extra-class-name", className);
                                    startActivityForResult(intent, 4417);
                                })
                                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                                            .edit()
                                            .putString("extra_user_info", null)
                                            .commit();
                                    AppHelper.saveToken(this, null);
                                    finish();
                                })
                                .setCancelable(false)
                                .show();
                    }
                } else {
                    final Intent intent = new Intent(this, MainActivity.class);

                    // Stores the user JSON before MainActivity starts; apply writes asynchronously
                    // but updates the in-memory preferences at once.
                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                            .edit()
                            .putString("extra_user_info", AppHelper.userInfo.toString())
                            .apply();

                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e1) {
                // A JSONException here only logs; the activity stays on the form with no dialog.
                e1.printStackTrace();
                AppHelper.logError(e1);
            } finally {
                cursor.close();
            }
        };

        // Applies only after a form login where both fields are set; worked example: a
        // seven-character password such as 1234567 shows the prompt, while an eight-character one
        // goes straight to the continuation. After the WeChat path the fields may be empty, which
        // skips the prompt.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && password.length() < 8) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.change_default_pwd_desc))
                    .setPositiveButton(R.string.mdy_pwd, (d, w) -> {
                        // An OK result from the reset screen puts the new password into the form
                        // and starts login again; any other result clears the token and stays on
                        // the form.
                        startActivityForResult(new Intent(this, ResetPasswordActivity.class), 4418);
                    })
                    .setNegativeButton(getString(R.string.ignore), (d, w) -> {
                        continueRunnable.run();
                    })
                    .setCancelable(false)
                    .show();
        } else {
            continueRunnable.run();
        }
    }

    /**
     * Shows exactly one of the WeChat and phone groups, labels the toggle with the other mode
     * ("use account" while in WeChat mode, "use WeChat" otherwise), and enables both sign-in
     * buttons only when the privacy box is checked.
     */
    private void updateLoginMethodView() {
        findViewById(R.id.group_login_method_wechat).setVisibility(wechatLoginMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.group_login_method_phone).setVisibility(wechatLoginMode ? View.GONE : View.VISIBLE);

        TextView methodButton = (TextView) findViewById(R.id.tv_login_method);
        methodButton.setText(wechatLoginMode ? "使用账号登录" : "使用微信登录");

        CheckBox privacyCheckBox = (CheckBox) findViewById(R.id.privacy_agree);
        findViewById(R.id.sign_in_button).setEnabled(privacyCheckBox.isChecked());
        findViewById(R.id.btn_login_by_wechat).setEnabled(privacyCheckBox.isChecked());
    }

    /**
     * Inserts the users and babies arrays through the helper, then the class and school rows, then
     * a class-teacher link and baby-user relations for each user. When called inside
     * syncServerData's transaction, this becomes a nested transaction; a failure here is printed
     * and ends the inner transaction unmarked, which under SQLiteDatabase nesting rules rolls back
     * the outer one too.
     */
    public static void saveUsersAndBabies(Context context, JSONObject jsonObject) {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        try {
            db.beginTransaction();
            JSONArray users = jsonObject.getJSONArray("users");
            BabyOnlineSQLiteOpenHelper.insert(context, Person.class, users);
            BabyOnlineSQLiteOpenHelper.insert(context, Baby.class, jsonObject.getJSONArray("babies"));

            // optInt and optString default to 0 and an empty string, so a missing index or name
            // simply skips the grade and teacher writes below.
            int my_index = jsonObject.optInt("index");
            String name = jsonObject.optString("name");
            int school_index = jsonObject.optInt("school_index");
            String school_name = jsonObject.optString("school_name");

            ContentValues cv = new ContentValues();
            if (my_index != 0 && !TextUtils.isEmpty(name)) {
                cv.put("my_index", my_index);
                cv.put("name", name);
                db.replaceOrThrow("grade", null, cv);
            }
            // One ContentValues is reused for every row; clearing it keeps keys of the previous
            // row out of the next replace.
            cv.clear();
            if (school_index != 0 && !TextUtils.isEmpty(school_name)) {
                cv.put("my_index", school_index);
                cv.put("name", school_name);
                db.replaceOrThrow("school", null, cv);
            }

            // getInt("index") and getJSONArray("babies") throw when a user entry lacks them, which
            // aborts the remaining users and rolls back this transaction.
            for (int i = 0; i < users.length(); i += 1) {
                JSONObject user = users.getJSONObject(i);
                cv.clear();
                int index = user.getInt("index");
                // Teacher links are written only when the grade row above was written, so each
                // link points at the class stored in this call.
                if (my_index != 0 && !TextUtils.isEmpty(name)) {
                    cv.put("user_index", index);
                    cv.put("class_index", my_index);
                    db.replaceOrThrow("grade_teacher", null, cv);
                }
                JSONArray babies_of_index = user.getJSONArray("babies");
                for (int j = 0; j < babies_of_index.length(); j += 1) {
                    cv.clear();
                    cv.put("u_index", index);
                    cv.put("b_index", babies_of_index.getInt(j));
                    db.replaceOrThrow("BabyUserRelation", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Delegates to DeviceChecker with the application instance; onCreate stops on a true result
     * before the form is wired.
     */
    public static boolean isRunningOnEmulator() {

        return DeviceChecker.instance.isEmulator(TheAppLike.instance);
    }

    /**
     * Fetches members, the topic receive range and, for some user types, prize types from the server.
     */
    public static void syncServerData(Context context, JSONObject userInfo) throws InterruptedException, JSONException {


        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("key-nodejs-url", null);
        // The value is discarded, but getInt throws JSONException when index is missing, so the
        // method fails before any request is sent.
        userInfo.getInt("index");
        final int userType = userInfo.getInt("type");

        // Submits two tasks, plus a third for types 2 and 4, and they run in parallel on this
        // pool, each using the shared OkHttp client and writing its own data.
        ExecutorService service = Executors.newFixedThreadPool(50);
        service.execute(() -> {

            try {
                String url = String.format("%s/members", server);
                Log.d(TAG, url);
                Request request = new Request.Builder().url(url).build();
                Response result = TheAppLike.httpClient.newCall(request).execute();
                // A non-200 reply leaves every local table untouched; only a 200 reply clears and
                // rebuilds them.
                if (result.code() == 200) {
                    SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                    String json_string = result.body().string();
                    JSONObject answer = new JSONObject(json_string);
                    // Clearing and refilling share one transaction, so a JSONException during
                    // refilling reaches endTransaction unmarked and restores the old rows before
                    // the outer catch prints it.
                    try {
                        db.beginTransaction();
                        db.delete("baby", null, null);
                        db.delete("person", null, null);
                        db.delete("grade", null, null);
                        db.delete("school", null, null);

                        // Type six replies carry users and babies at the top level, with each baby
                        // entry naming its class and school; other types send a classes array,
                        // each entry shaped for saveUsersAndBabies, plus a masters array of
                        // persons.
                        if (userType == 6) {
                            saveUsersAndBabies(context, answer);
                            JSONArray classes = answer.getJSONArray("babies");
                            ContentValues cv = new ContentValues();
                            for (int i = 0; i < classes.length(); i += 1) {
                                cv.clear();
                                JSONObject c = classes.getJSONObject(i);
                                int my_index = c.getInt("class_index");
                                String name = c.getString("class_name");
                                cv.put("my_index", my_index);
                                cv.put("name", name);
                                db.replaceOrThrow("grade", null, cv);

                                cv.clear();
                                int school_index = c.getInt("school_index");
                                String school_name = c.getString("school_name");
                                cv.put("my_index", school_index);
                                cv.put("name", school_name);
                                db.replaceOrThrow("school", null, cv);
                            }
                        } else {
                            JSONArray classes = answer.getJSONArray("classes");
                            for (int i = 0; i < classes.length(); i += 1) {
                                saveUsersAndBabies(context, classes.getJSONObject(i));
                            }
                            BabyOnlineSQLiteOpenHelper.insert(context, Person.class, answer.getJSONArray("masters"));
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    // Logs the status and body of a failed request; the body is consumed either
                    // way.
                    Log.w(TAG, String.format("%s result :%d,detail:%s", url, result.code(), result.body().string()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Log.d(TAG, "members done");
            }
        });
        service.execute(() -> {
            try {
                String url = String.format("%s/topic/receive_range", server);
                Log.d(TAG, url);
                Request request = new Request.Builder().url(url).build();
                Response response = TheAppLike.httpClient.newCall(request).execute();
                // The body must be a bare integer; outside 0 to 2 it is clamped to 0, for example
                // 5 becomes 0, -1 becomes 0 and 2 stays 2. A body with extra characters such as a
                // trailing newline makes parseInt throw, and nothing is stored.
                if (response.code() == 200) {
                    String string = response.body().string();
                    Integer result_number = Integer.parseInt(string);
                    if (result_number > 2 || result_number < 0) {
                        result_number = 0;
                    }
                    // Stored as a string under the topic-receive-range key, so readers of that
                    // preference parse it back.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString(context.getString(R.string.key_topic_receive_range), String.valueOf(result_number))
                            .apply();
                } else {
                    Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Log.d(TAG, "receive_range done");
            }
        });
        // Prize types are fetched only for user types 2 and 4; other users skip this request.
        if (userType == 2 || userType == 4) {
            service.execute(() -> {
                try {
                    String url = String.format("%s/prize_type", server);
                    Log.d(TAG, url);
                    Request request = new Request.Builder().url(url).build();
                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    if (response.code() == 200) {
                        JSONArray array = new JSONArray(response.body().string());
                        // Inserted without clearing first, so rows are added through the helper on
                        // top of what the table already holds.
                        BabyOnlineSQLiteOpenHelper.insert(context, PrizeType.class, array);
                    } else {
                        Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Log.d(TAG, "prize_type done");
                }
            });
        }

        // shutdown accepts no new tasks; awaitTermination then blocks the caller for up to 100
        // seconds, and its result is ignored, so the method can return while a request is still
        // running. Callers here run on LoginTask's background thread or the Rx io scheduler, never
        // the UI thread.
        service.shutdown();
        service.awaitTermination(100, TimeUnit.SECONDS);
    }

    private void openRegisterAgreement() {
        // The result (4097) fills the form with the new account and, unless extra-auto-login is
        // false, starts login.
        startActivityForResult(new Intent(this, RegisterUserAgreement.class), 4097);
    }

    /**
     * Shown for result 9111, server error 111, and relies on rebindEnabled as set by that same
     * failed login.
     */
    private void showUserCannotBindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        if (rebindEnabled)
            builder.setMessage(String.format(getString(R.string.device_not_permited_desc)));
        else
            builder.setMessage(String.format(getString(R.string.device_not_permited_desc)));
        AlertDialog dialog = builder.setPositiveButton(android.R.string.ok, (dlg, which) -> {
            // When the server allowed a rebind, hands the credentials to the verify-code login
            // screen; an OK result there (4420) goes straight to proceedAfterLogin.
            if (rebindEnabled) {
                Intent intent = new Intent(LoginActivity.this, LoginWithVerifyCodeActivity.class);
                intent.putExtra("com.Lo.EMAIL", LoginActivity.this.email);
                intent.putExtra("com.PASSWORD", passwordInput.getText().toString());
                intent.putExtra("key-access-token-json", accessTokenJson);
                startActivityForResult(intent, 4420);
            } else {
                // The default applies when no service number has been stored in preferences.
                String phoneNumber = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                        .getString("service_phone_number", "4000000000");
                AlertDialog.Builder builder2 = new AlertDialog.Builder(LoginActivity.this);
                builder2.setMessage(getString(R.string.user_can_not_bind_desc, phoneNumber))
                        .setPositiveButton(android.R.string.ok, (dlg2, w) -> {
                            // Closing the second dialog with OK ends the activity, since this
                            // account cannot be used on this device.
                            finish();
                        })
                        .show();
            }
        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

    }

    private void openResetPassword() {
        startActivity(new Intent(this, ResetPasswordActivity.class));
    }


    /**
     * A missing token preference, or a token without openid or access_token, ends in the catch,
     * which logs and opens nothing.
     */
    private void openWechatRegister() {

        String tokenJson = PreferenceManager.getDefaultSharedPreferences(this).getString("key-access-token-json", null);
        try {
            JSONObject json = new JSONObject(tokenJson);
            Intent intent = new Intent(this, RegisterUserAgreement.class);
            intent.putExtra("extra-wechat-open-id", json.getString("openid"));
            intent.putExtra("extra-wechat-access-token", json.getString("access_token"));
            startActivityForResult(intent, 4097);
        } catch (JSONException | NullPointerException e) {
            AppHelper.logError(e);
        }
    }

    /**
     * Delegates to DeviceChecker; the static lock makes concurrent callers run the check one at a
     * time.
     */
    public synchronized static boolean isRooted() {
        return DeviceChecker.instance.isRooted();
    }


    /**
     * Static, so shared by every caller of doLogin: reset to false at each attempt and set from
     * the server's rebind_enable flag only for error 111.
     */
    private static boolean rebindEnabled;
    /**
     * Holds the server's msg text from the latest reply; LoginTask shows it in place of a generic
     * unknown-error message when the locale is Chinese.
     */
    private static String loginErrorMessage = "";

    /**
     * 做完登录操作之后的处理
     */
    public static void saveLoginInfo(Context context, SQLiteDatabase db, JSONObject userJson) {

        try {
            db.beginTransaction();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            // getInt throws for a missing index, class_index, school_index or type, and the catch
            // below turns that into IllegalStateException after a rollback.
            int userIndex = userJson.getInt("index");
            ContentValues cv = new ContentValues();

            // For a type six user, these grade and school rows are removed again by the type check
            // below, so only the per-baby entries survive.
            int classIndex = userJson.getInt("class_index");
            if (classIndex != 0) {
                cv.clear();
                cv.put("my_index", classIndex);
                cv.put("name", userJson.getString("class_name"));
                db.replace("grade", null, cv);
            }

            int schoolIndex = userJson.getInt("school_index");
            if (schoolIndex != 0) {
                cv.clear();
                cv.put("my_index", schoolIndex);
                cv.put("name", userJson.getString("school_name"));
                db.replace("school", null, cv);
            }

            // 类型为 6 时清空宝宝、关系、班级和学校表
            if (userJson.getInt("type") == 6) {
                db.delete("baby", null, null);
                db.delete("BabyUserRelation", null, null);
                db.delete("grade", null, null);
                db.delete("school", null, null);
            }
            // Read before the baby rows are rewritten, so the loop can tell whether the stored
            // current baby is still in the reply.
            int currentBabyIndex = TheAppLike.getCurrentBabyIndex(context);

            // remove detaches the array, so the stored user info and the person row carry no
            // babies list; a missing key returns null and skips the loop.
            JSONArray babies = (JSONArray) userJson.remove("babies");

            boolean alreadyExists = false;
            for (int i = 0; babies != null && i < babies.length(); i += 1) {
                cv.clear();
                JSONObject babyBrief = babies.getJSONObject(i);
                // Helpers from BabyOnlineSQLiteOpenHelper turn the brief into baby table columns;
                // CONFLICT_REPLACE overwrites any existing row with the same key.
                BabyOnlineSQLiteOpenHelper.json2contentValue(babyBrief, cv);
                BabyOnlineSQLiteOpenHelper.fixCols(cv, Baby.class);
                db.insertWithOnConflict("baby", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                cv.clear();
                cv.put("u_index", userIndex);
                int babyIndex = babyBrief.getInt("index");
                cv.put("b_index", babyIndex);
                db.insertWithOnConflict("BabyUserRelation", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                if (!alreadyExists && currentBabyIndex == babyIndex) {
                    alreadyExists = true;
                }

                JSONObject customization = babyBrief.optJSONObject("customization");

                // optJSONObject returns null when the brief has no customization, and that null is
                // passed on as is.
                TheAppLike.saveBabyCustomization(context, customization, babyIndex);

                cv.clear();
                // Each baby's class and school are written too, which is how a type six user's
                // grade and school tables get refilled after the wipe.
                cv.put("my_index", babyBrief.getInt("class_index"));
                cv.put("name", babyBrief.getString("class_name"));
                db.insertWithOnConflict("grade", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                cv.clear();
                cv.put("my_index", babyBrief.getInt("school_index"));
                cv.put("name", babyBrief.getString("school_name"));
                db.insertWithOnConflict("school", null, cv, SQLiteDatabase.CONFLICT_REPLACE);


            }
            // Keeps the current baby when it is still listed; otherwise the first one becomes
            // current. Example: stored current 7 with babies [3, 5] switches to 3, while babies
            // [3, 7] keeps 7.
            if (!alreadyExists && babies != null && babies.length() > 0) {
                TheAppLike.saveBabyIndex(context, babies.getJSONObject(0).getInt("index"));
            }

            // apply here writes extra_user_info; the same editor is applied again below with the
            // company and background keys.
            preferencesEditor.putString("extra_user_info", userJson.toString()).apply();

            cv.clear();
            BabyOnlineSQLiteOpenHelper.json2contentValue(userJson, cv);
            BabyOnlineSQLiteOpenHelper.fixCols(cv, Person.class);
            db.replace("person", null, cv);
            // Publishing the user here makes needsLogin return false for the rest of the process.
            AppHelper.userInfo = userJson;


                // optString with a null fallback yields null for absent keys, and putString with
                // null removes that preference rather than storing text.
                String about_company_name = userJson.optString("about_company_name", null);
                String about_company_web = userJson.optString("about_company_web", null);
                String profile_background = userJson.optString("profile_background", null);
                String profile_background_default = userJson.optString("profile_background_default", null);

                preferencesEditor
                        .putString("about_company_name", about_company_name)
                        .putString("about_company_web", about_company_web)
                        .putString("profile_background", profile_background)
                        .putString("profile_background_default", profile_background_default)
                        .apply();

            db.setTransactionSuccessful();
        } catch (Throwable tr) {
            Timber.e(tr);
            throw new IllegalStateException(tr);
        } finally {
            db.endTransaction();
        }

        try {
            // Runs after the commit, outside the transaction; its JSON and interrupt errors are
            // only logged, so the login still counts as successful.
            syncServerData(context, userJson);
        } catch (JSONException e) {
            Timber.e(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Timber.e(e);
            e.printStackTrace();
        }
    }

    /**
     * 执行登录操作
     *
     * @param context         context
     * @param email           用户名
     * @param password        密码
     * @param verificationKey 验证码
     * @return 执行登录的结果
     */
    public static int doLogin(Context context, JSONObject[] userInfo, String email, String password, String verificationKey, String captcha, boolean retouched) {


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Remembered before anything changes, so a success with a different account can trigger
        // onPhoneChanged.
        final String oldEmail = preferences.getString("com.Lo.EMAIL", null);

        // Cleared before every attempt, so a stale rebind flag from an earlier error 111 cannot
        // carry over.
        rebindEnabled = false;

        // Preferences store a per-account entry keyed by the account string itself, plus a
        // platform id under the account followed by _platform_id.
        String lastServerNode = preferences.getString(email, null);
        int platformId = preferences.getInt(email + "_platform_id", 0);

        SharedPreferences.Editor editor = preferences.edit();

        // The cached entry is dropped when no platform id is stored or when the stored value ends
        // in ?wsdl.
        if (platformId == 0 || (!TextUtils.isEmpty(lastServerNode) && lastServerNode.endsWith("?wsdl"))) {
            editor.remove(email)
                    .apply();
            editor.remove(email + "_platform_id")
                    .apply();
        }
        // On the retry call the per-account entry is always dropped, before getLocalizedString is
        // called again.
        if (retouched) {
            editor.remove(email)
                    .apply();
        }

        // A non-zero result ends the attempt before the try block, so the finally retry below is
        // not reached.
        int error = AppHelper.getLocalizedString(context, email);

        if (error != 0) {
            return error;
        }
        OkHttpClient httpClient = TheAppLike.httpClient;
        JSONObject answer = null;
        int errorCode = 0;
        boolean loggedIn = false;

        try {
            loginErrorMessage = "";
            // The app's version name goes to the server as version; a lookup failure returns 9002.
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            JSONObject loginParams = new JSONObject();
            loginParams.putOpt("mobilephone", email); //手机号
            loginParams.putOpt("verifyCode", verificationKey);
            loginParams.putOpt("clientType", "aCareBaby");
            loginParams.putOpt("device", TheAppLike.getAndroidId(context));
            // Credentials for the account go to the shared cookie jar; the request body itself
            // carries only the account, verify code, device id, model and captcha.
            TheAppLike.cookieJar.setPassword(password);
            TheAppLike.cookieJar.setEmail(email);
            loginParams.putOpt("digest", true);
            loginParams.putOpt("version", appVersion); //客户端版本号
            loginParams.put("captcha", captcha);
            loginParams.putOpt("model", Build.MODEL);
            loginParams.putOpt("extra", new JSONObject());

            RequestBody body = RequestBody.create(JSON, String.valueOf(loginParams));
            // The login POST goes to the stored key-nodejs-url plus /login.
            String nodeURL = preferences.getString("key-nodejs-url", null);

            Request.Builder builder = new Request.Builder()
                    .url(nodeURL + "/login")
                    .post(body);

            Response response = httpClient.newCall(builder.build()).execute();

            final int code = response.code();
            // The body is read for every status, so error replies can still supply errorcode and
            // msg.
            String answerString = response.body().string();
            Timber.i("login to server return %d", code);

            // errorcode may arrive as 0x-prefixed text; the prefix is stripped and the rest parsed
            // as decimal, so "0x41" becomes 41 and later 9041. Any parse failure is only logged
            // and leaves errorCode at 0.
            try {
                answer = new JSONObject(answerString);
                String string = answer.getString("errorcode");
                if (string.startsWith("0x"))
                    string = string.substring(2);
                errorCode = Integer.parseInt(string);
                loginErrorMessage = answer.optString("msg");
            } catch (Throwable tr) {
                Timber.e(tr);
            }

            // Mapping: 200 with code 0 succeeds; 200 or 401 with a non-zero code returns 9000 plus
            // that code, for example 401 with 111 gives 9111; every other status, such as 500 or
            // 401 without a code, returns the raw status.
            if (code == 200) {
                if (errorCode == 0) {

                    // 保存登录信息
                    JSONObject userJson = answer.getJSONObject("content");
                    String sessionId = userJson.getString("sessionId");

                    // The session id becomes the stored token, and userInfo[0] hands the user JSON
                    // back to login.
                    AppHelper.saveToken(context, sessionId);
                    userInfo[0] = userJson;
                    loggedIn = true;

                    if (!TextUtils.isEmpty(oldEmail)
                            && !TextUtils.isEmpty(email)
                            && !oldEmail.equals(email)) {
                        TheAppLike.onPhoneChanged(context, email, oldEmail);
                    }

                    editor.putString("com.Lo.EMAIL", email);
                    // An empty password leaves the previously stored one in place.
                    if (!TextUtils.isEmpty(password)) {
                        editor.putString("com.PASSWORD", password);
                    }
                    editor.apply();

                } else {
                    if (errorCode == 111) {
                        rebindEnabled = answer.optBoolean("rebind_enable", false);
                    }
                    errorCode = 9000 + errorCode;
                }

            } else if (code == 401 && errorCode != 0) {
                if (errorCode == 111) {
                    rebindEnabled = answer.optBoolean("rebind_enable", false);
                }
                errorCode = 9000 + errorCode;
            } else {
                return code;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppHelper.logError(e);
            return 9002;
        } catch (IOException e) {
            Timber.e(e);
            e.printStackTrace();
            return 9001;
        } catch (JSONException e) {
            Timber.e(e);
            e.printStackTrace();
            return 9002;
        } finally {
            // Only on the first call, and only when no 9000-range code was produced and login did
            // not succeed, does the method call itself once with retouched true; returning here
            // replaces any return above, so raw statuses and the 9001 and 9002 results of the
            // first attempt give way to the retry's result.
            if (errorCode < 9000 && !loggedIn && !retouched) {
                int retried = doLogin(context, userInfo, email, password, verificationKey, captcha, true);
                if (retried == 9041) {
                    // A 9041 result on the retry calls onPhoneChanged with the same account passed
                    // for both the new and old values.
                    TheAppLike.onPhoneChanged(context, email, email);
                }
                // the retry (with the node looked up again) gives the login's result
                return retried;
            }
        }
        return errorCode;
    }


    /**
     * Static and synchronized, so logins from LoginTask and any other caller run one at a time.
     * Returns 0 after saving, doLogin's non-zero code unchanged, or -1 for any throwable,
     * including the IllegalStateException from saveLoginInfo.
     */
    public synchronized static int login(Context context, String email, String password, String verificationKey, String captcha) {

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        try {

            // One-element array used as an out parameter; doLogin fills it only on success.
            JSONObject[] user = new JSONObject[1];
            int error;
            if ((error = doLogin(context, user, email, password, verificationKey, captcha, false)) != 0)
                return error;

            saveLoginInfo(context, db, user[0]);
            return 0;
        } catch (Throwable t) {
            Timber.e(t);
        }
        return -1;

    }

    /**
     * Most branches return; 4097 OK with auto-login, 4418 OK and 4421 OK fall through to
     * startLogin at the end, which re-reads the form, so values set in the inputs here are what
     * the new attempt uses.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (4097 == requestCode) {
            if (Activity.RESULT_OK != resultCode)
                return;
            emailInput.setText(intent.getStringExtra("com.Lo.EMAIL"));
            passwordInput.setText(intent.getStringExtra("com.PASSWORD"));

            // extra-auto-login defaults to true, so the form is only filled and login not started
            // only when the register screen sets it to false.
            if (!intent.getBooleanExtra("extra-auto-login", true))
                return;
        } else if (4417 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {

                String name = null;
                try {
                    // getString throws when the name is missing or when userInfo is null; the
                    // catch leaves name null, which counts as empty below.
                    name = AppHelper.userInfo.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A still-empty name clears the stored user and token; a name opens
                    // MainActivity. The activity finishes in both cases.
                    if (TextUtils.isEmpty(name)) {
                        PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                                .edit()
                                .putString("extra_user_info", null)
                                .commit();
                        AppHelper.saveToken(this, null);
                    } else {
                        final Intent intent1 = new Intent(this, MainActivity.class);

                        PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                                .edit()
                                .putString("extra_user_info", AppHelper.userInfo.toString())
                                .apply();

                        startActivity(intent1);
                    }
                    finish();
                }

            } else {
                // Leaving the profile screen without OK discards the session in the same way as
                // the cancel button of the name dialog.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("extra_user_info", null)
                        .commit();

                AppHelper.saveToken(this, null);
                finish();
            }
            return;
        } else if (4418 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Updates both the field and the input; startLogin then reads the input again.
                password = intent.getStringExtra("com.PASSWORD");
                passwordInput.setText(password);

            } else {
                // Declining the password change drops the token saved by the login and keeps the
                // user on the form.
                AppHelper.saveToken(this, null);
                return;
            }
        } else if (4420 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                proceedAfterLogin();
            }
            return;
        } else if (4421 == requestCode) {
            if (Activity.RESULT_OK != resultCode) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.not_bind_baby))
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            finish();
                        })
                        .show();

                return;
            }
        } else if (4422 == requestCode) {

            if (Activity.RESULT_OK == resultCode) {

                // Carries the result of the WeChat login screen: the phone number and the raw
                // login response JSON.
                String phoneNumber = intent.getStringExtra("phoneNumber");
                String tokenJson = intent.getStringExtra("loginResponse");
                final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.please_waiting), true, false);

                // Runs on the io scheduler because saveLoginInfo writes SQLite and then blocks on
                // syncServerData; node_url is required and node_id defaults to 0.
                Completable.fromAction(() -> {
                    JSONObject json = new JSONObject(tokenJson);
                    JSONObject userJson = json.getJSONObject("content");
                    String nodeURL = json.getString("node_url");
                    int nodeId = json.optInt("node_id");

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                    final String oldEmail = preferences.getString("com.Lo.EMAIL", null);
                    if (!TextUtils.isEmpty(oldEmail)
                            && !oldEmail.equals(phoneNumber)) {

                        TheAppLike.onPhoneChanged(getApplicationContext(), phoneNumber, oldEmail);

                    }
                    SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

                    // The node URL is stored both under the phone number and as key-nodejs-url,
                    // matching the keys doLogin and the captcha loader read.
                    preferences.edit()
                            .putString("com.Lo.EMAIL", phoneNumber)
                            .putString(phoneNumber, nodeURL)
                            .putString("key-nodejs-url", nodeURL)
                            .putInt("key-nodejs-idx", nodeId)
                            .apply();
                    saveLoginInfo(LoginActivity.this, db, userJson);
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> {
                            dialog.dismiss();
                        })
                        .subscribe(() -> {
                            proceedAfterLogin();
                        });

            }
            return;
        } else {
            return;
        }

        // Reached only by the fall-through branches above.
        startLogin();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Dispatches on view id; ids not listed are ignored.
        if (id == R.id.sign_in_button) {
            startLogin();
        } else if (id == R.id.login_clear_pwd) {
            passwordInput.setText("");
        } else if (id == R.id.login_clear_user) {
            emailInput.setText("");
        } else if (id == R.id.login_change_pwd) {
            openResetPassword();
        } else if (id == R.id.login_regist_new_usr) {
            openRegisterAgreement();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays, since it shows
        // stored credentials.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // 微信登录
        wechatApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);


        // With no saved state, the bundle carried in the launch intent's extra_bundle is used
        // instead, so showLoginForm can read the auto-login flag from either.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getBundleExtra("extra_bundle");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set up the login form.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(email = prefs.getString("com.Lo.EMAIL", null)))
            email = AppHelper.getHost(this);
        emailInput = (EditText) findViewById(R.id.email);
        emailInput.setText(email);

        passwordInput = (EditText) findViewById(R.id.password);
        // Prefills the stored password, which the auto-login path in showLoginForm relies on.
        passwordInput.setText(prefs.getString("com.PASSWORD", ""));

        clearUserButton = findViewById(R.id.login_clear_user);
        // Starts hidden for an empty account; the email watcher below keeps it in step as the user
        // types.
        if (TextUtils.isEmpty(email))
            clearUserButton.setVisibility(View.GONE);
        clearUserButton.setOnClickListener(this);

        clearPasswordButton = findViewById(R.id.login_clear_pwd);
        passwordHelpButton = findViewById(R.id.login_pwd_help);
        // The help button opens a dialog explaining the default password, with a shortcut to the
        // reset screen.
        passwordHelpButton.setOnClickListener((v) -> {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.do_not_know_pwd))
                    .setMessage(getString(R.string.default_pwd_desc))
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(getString(R.string.find_pwd), (d, w) -> {
                        openResetPassword();
                    })
                    .setCancelable(false)
                    .show();
        });
        // Exactly one of the clear and help buttons is visible: help while the password is empty,
        // clear otherwise; the password watcher keeps this rule while typing.
        if (TextUtils.isEmpty(passwordInput.getText())) {
            clearPasswordButton.setVisibility(View.GONE);
            passwordHelpButton.setVisibility(View.VISIBLE);
        } else {
            clearPasswordButton.setVisibility(View.VISIBLE);
            passwordHelpButton.setVisibility(View.GONE);
        }

        clearPasswordButton.setOnClickListener(this);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearUserButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        emailInput.addTextChangedListener(textWatcher);

        TextWatcher textWatcherPwd = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearPasswordButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                passwordHelpButton.setVisibility(s.length() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        passwordInput.addTextChangedListener(textWatcherPwd);

        // Compares the installed package's signing certificate with the expected fingerprint; on a
        // mismatch a dialog that cannot be cancelled finishes the activity.
        final SignatureVerifier verifier = new SignatureVerifier(getApplicationContext(), "D3:85:11:26:B8:19:9E:3B:A4:41:0C:F9:54:DF:31:17:04:A6:A8:48");
        if (!verifier.matchesSignature()) {
            new AlertDialog.Builder(this)
                    .setMessage("APP签名已被篡改.请在应用市场下载正版后使用.")
                    .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                        finish();
                    })
                    .setCancelable(false)
                    .show();
            // Each failed check returns before showLoginForm, so the sign-in, register and
            // change-password buttons never get click listeners. The checks run in order:
            // signature, emulator, root, device validity, and the first failure wins.
            return;
        }

        if (isRunningOnEmulator()) {
            new AlertDialog.Builder(this)
                    .setMessage("APP不允许在模拟器中运行")
                    .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                        finish();
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        if (isRooted()) {
            new AlertDialog.Builder(this)
                    .setMessage("APP不允许在Root过的设备中运行")
                    .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                        finish();
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        BabyDataStore dataStore = new BabyDataStore();
        // A device BabyDataStore reports as invalid gets the same closing dialog as the checks
        // above.
        if (dataStore.isDeviceInvalid()) {
            new AlertDialog.Builder(this)
                    .setMessage("检测到您的设备不合法,APP 无法执行")
                    .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                        finish();
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        // Reached only when all four checks pass.
        showLoginForm(savedInstanceState);
    }

    /**
     * Wires the login form as onCreate does once the genuine-copy and device checks have passed.
     */
    void showLoginForm(Bundle savedInstanceState) {
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.login_regist_new_usr).setOnClickListener(this);
        findViewById(R.id.login_change_pwd).setOnClickListener(this);

        // Auto-login needs a prefilled account and password, the AUTO_LOGIN flag in the saved or
        // launch bundle, and an active connection; startLogin repeats the network check itself.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(passwordInput.getText()) && savedInstanceState != null && savedInstanceState.getBoolean("com.android.mycamera.LoginActivity.AUTO_LOGIN")) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                startLogin();
        }

        ((CheckBox) findViewById(R.id.privacy_agree)).setOnCheckedChangeListener((button, checked) -> {
            findViewById(R.id.sign_in_button).setEnabled(checked);

            findViewById(R.id.btn_login_by_wechat).setEnabled(checked);
        });

        // 微信登录
        String openId = getIntent().getStringExtra("openid");

        // An openid in the launch intent hands the WeChat credentials to LoginByWechatActivity,
        // whose result returns here as 4422.
        if (!TextUtils.isEmpty(openId)) {
            Intent intent = new Intent(this, LoginByWechatActivity.class);
            intent.putExtra("openid", openId);
            String access_token = getIntent().getStringExtra("access_token");
            intent.putExtra("access_token", access_token);

            startActivityForResult(intent, 4422);
        }

        // The form always opens in WeChat mode.
        wechatLoginMode = true;
        updateLoginMethodView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    public void onDeleteUser(View view) {
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background thread; AsyncTask then calls onCancelled
        // instead of onPostExecute, which dismisses the progress dialog.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Sends the authorization request with the userinfo scope and the app name as state, then
     * finishes; a later launch carrying openid and access_token extras is handled in
     * showLoginForm.
     */
    public void onLoginByWeChat(View view) {

        // 微信端登录
        final SendAuth.Req authRequest = new SendAuth.Req();
        authRequest.scope = "snsapi_userinfo";
        authRequest.state = getString(R.string.app_name);
        wechatApi.sendReq(authRequest);

        finish();
    }

    public void onLoginMethod(View view) {
        // XOR with true flips the mode each time the toggle is tapped.
        wechatLoginMode = wechatLoginMode ^ true;
        updateLoginMethodView();

    }

    /**
     * Runs one login attempt off the UI thread behind a progress dialog that cannot be cancelled;
     * the activity's loginTask field holds it while it runs, and startLogin refuses to start
     * another.
     */
    public class LoginTask extends AsyncTask<Void, Integer, Integer> {

        private ProgressDialog progressDialog;

        /**
         * startLogin passes true, which makes doInBackground refresh the account's cached node
         * before logging in.
         */
        private final boolean autoLogin;

        /**
         * When set, a successful login shows the user_bound toast before proceeding.
         */
        boolean showBoundToast = false;

        public LoginTask(boolean autoLogin) {
            this.autoLogin = autoLogin;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(LoginActivity.this, null,
                    getString(R.string.please_waiting), true, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
            // Drops the per-account node and platform id, then asks getLocalizedString again; if
            // that fails, the old values are written back so doLogin still sees them. A null old
            // node written back removes the key instead.
            if (autoLogin) {
                String oldNodeJS = preferences.getString(email, null);
                int platformId = preferences.getInt(email + "_platform_id", 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(email)
                        .remove(email + "_platform_id")
                        .apply();

                if (AppHelper.getLocalizedString(LoginActivity.this.getApplicationContext(), email) != 0) {
                    editor.putString(email, oldNodeJS)
                            .putInt(email + "_platform_id", platformId)
                            .apply();
                }
            }

            // The captcha is consumed once: the field is cleared before the call, so a retry
            // without a new code sends an empty one.
            String verification = captchaCode;
            captchaCode = "";
            // Blocks this background thread through saving and the server-data sync, up to
            // syncServerData's wait.
            return login(LoginActivity.this, email, password, null, verification);
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Clears the task field first, so the captcha dialog below can start a new attempt
            // through startLogin.
            loginTask = null;
            progressDialog.dismiss();
            // 0 proceeds; 401 is doLogin's raw HTTP status; 9111, 9043, 9042 and 9041 are server
            // codes 111, 43, 42 and 41 plus 9000; every other value goes through ErrorMessages.
            if (result == 0) {

                if (showBoundToast) {
                    Toast.makeText(LoginActivity.this, R.string.user_bound, Toast.LENGTH_SHORT).show();
                }
                proceedAfterLogin();

            } else if (result == 401) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(R.string.user_not_registered_or_password_wrong)
                        .setTitle(R.string.auth_failed)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (result == 9111) {
                showUserCannotBindDialog();
            } else if (result == 9043) {
                // No captcha dialog is shown once the activity is finishing.
                if (LoginActivity.this.isFinishing())
                    return;
                View view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.login_captcha_dialog, null);
                VerificationCodeInput customView = (VerificationCodeInput) view.findViewById(R.id.captcha_input);
                ImageView codeImage = (ImageView) view.findViewById(R.id.captcha_image);
                AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this)
                        .setView(view)
                        .show();
                // A completed code closes the dialog, is stored for doInBackground, and starts a
                // new attempt.
                customView.setOnCompleteListener((c) -> {
                    dialog.dismiss();
                    captchaCode = c;
                    startLogin();
                });
                // 300 by 200 density-independent pixels converted to screen pixels; at density 2.0
                // that is 600 by 400 pixels.
                dialog.getWindow().setLayout((int) (300 * getResources().getDisplayMetrics().density), (int) (200 * getResources().getDisplayMetrics().density));
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                // The captcha image comes from the account's node entry plus /captcha, with memory
                // and disk caching off so each dialog fetches a new image.
                String nodeUrl = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString(email, null);
                DrawableTypeRequest builder = Glide.with(LoginActivity.this).load(nodeUrl + "/captcha");
                builder.skipMemoryCache(true);
                builder.diskCacheStrategy(DiskCacheStrategy.NONE);
                builder.into(codeImage);

            } else {

                String msg = ErrorMessages.formatError(LoginActivity.this, result);


                // A generic unknown-error text is replaced by the server's own msg, but only in a
                // Chinese locale and only when the server sent one.
                if (msg != null && msg.startsWith("unknown error")) {

                    if (!TextUtils.isEmpty(loginErrorMessage) && TheAppLike.isChineseLocale()) {
                        msg = loginErrorMessage;
                    }
                }
                AlertDialog.Builder dlg = new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null);

                // Wrong-password (9042) offers the reset screen and unknown-account (9041) offers
                // sign-up as the second button.
                if (result == 9042) {
                    dlg.setNegativeButton(R.string.find_pwd, (d, w) -> {
                        openResetPassword();
                    });

                } else if (result == 9041) {
                    dlg.setNegativeButton(R.string.signup_new_user, (d, w) -> {
                        openRegisterAgreement();
                    });
                }
                dlg.show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The task field is not cleared here; onDestroy, the caller of cancel, clears it.
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newest intent and its extras.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed with no action; about and sign-up also reach the superclass
            // call after acting.
            return true;
        } else if (id == R.id.action_abourt) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.singup) {
            openWechatRegister();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        isFinishing();
        super.onPause();
    }

    public void onModifyPassword(View view) {
        // Passes the account currently typed in the form, not the stored one, to the
        // change-password screen.
        Intent intent = new Intent(this, MdyPwdActivity.class);
        intent.putExtra("com.Lo.EMAIL", emailInput.getText().toString());
        startActivity(intent);
    }


    public void onPrivacy(View view) {

        Intent intent = new Intent(this, WebViewActivity.class);
        // Opens the bundled privacy page in the web view screen with the title "privacy terms".
        intent.putExtra("extra-web-url", "file:///android_asset/user_privacy.html");
        intent.putExtra("extra-title", "隐私条款");

        startActivity(intent);

    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void startLogin() {
        // Ignores taps while a task runs, so at most one login is in flight from this screen.
        if (loginTask != null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast toast = Toast.makeText(this, R.string.net_work_unavailable, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }


        // Reset errors.
        emailInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        email = emailInput.getText().toString();
        password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_invalid_email));
            focusView = emailInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login but focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginTask = new LoginTask(true);
            loginTask.execute((Void) null);
        }
    }

    /**
     * Logs in with one of the built-in test accounts.
     */
    public void onTestAccountLogin(View view) {
        // Picks index 0 or 1: the rounded product mod 2, for example 0.5 times 33333 rounds to
        // 16667, giving 1. testAccounts and testPasswords need at least two entries each.
        int index = (int) (Math.round(Math.random() * 33333) % 2L);

        emailInput.setText(AppHelper.testAccounts[index]);
        passwordInput.setText(AppHelper.testPasswords[index]);
        startLogin();
    }

    /**
     * True until user info has been loaded from a login.
     */
    public static boolean needsLogin() {
        return AppHelper.userInfo == null;
    }

    /**
     * True when the session token has been cleared: a logout, or a session that the server ended.
     */
    public static boolean isLoggedOut() {
        // Reads key-token from the private preferences file named token, separate from the default
        // preferences that hold the other login data; a missing or empty value counts as logged
        // out.
        return TextUtils.isEmpty(TheAppLike.instance.getSharedPreferences("token", Context.MODE_PRIVATE).getString("key-token", null));
    }
}
