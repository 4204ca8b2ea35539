/*
 * Changes the account password, or resets it with a verification code when launched in
 * forgot-password mode. The launching intent picks the layout and whether the old-password field
 * is shown. The submit handler validates the input, then posts hex MD5 digests of the passwords to
 * a password endpoint on a background task. The server's error code is mapped to an integer, with
 * 0 for success. The UI thread then either stores the new password and finishes, shows a dialog
 * for a wrong old password, or shows a toast.
 */
package com.melraro.android.babyonline;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melraro.android.kfkt.R;

import app.support.ErrorMessages;
import app.support.Md5Utils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MdyPwdActivity extends BaseVerifyActivity {

    @Override
    protected void setVerifyCodeLayout() {
        // Chosen from the same key_forget_pwd extra that onCreate and onResetOrMdyPwd read, so the
        // layout always matches the mode.
        setContentView(getIntent().getBooleanExtra("key_forget_pwd", false) ? R.layout.activity_reset_pwd: R.layout.activity_mdy_pwd);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // phoneNumber must be set by the time super.onCreate returns; without it the screen closes
        // straight away.
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, R.string.rest_pwd_after_input_number, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        boolean forgetPwd = getIntent().getBooleanExtra("key_forget_pwd", false);
        boolean hideOriginal = getIntent().getBooleanExtra("extra_hide_original", false);
        setTitle(this.getString(forgetPwd ? R.string.reset_pwd : R.string.mdy_pwd));
        // Reset mode asks for no old password. With extra_hide_original the field is hidden but
        // filled from the saved password, so the change request still sends one; it is empty if
        // none is saved.
        if (forgetPwd || hideOriginal){
            findViewById(R.id.mdy_old_pwd_container).setVisibility(View.GONE);

            if (hideOriginal){
                EditText mdyOldPwd = findViewById(R.id.mdy_old_pwd);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                mdyOldPwd.setText(preferences.getString("com.PASSWORD", ""));
            }
        }
    }

    public void onResetOrMdyPwd(View v){
        EditText pwdInput = findViewById(R.id.mdy_pwd);
        EditText verifyInput = findViewById(R.id.mdy_verify_pwd);
        EditText mdyOldPwd = findViewById(R.id.mdy_old_pwd);
        boolean forgetPwd = getIntent().getBooleanExtra("key_forget_pwd", false);

        final String newPwd = pwdInput.getText().toString();
        final String verifyNewPw = verifyInput.getText().toString();
        final String oldPwd = mdyOldPwd.getText().toString();

        // Checks run in order: a length of at least six, a matching confirmation, and in reset
        // mode a verification code. The first failure shows a toast and stops.
        if(newPwd.length() < 6) {
            Toast.makeText(this, R.string.pwd_must_6_size_length, Toast.LENGTH_SHORT).show();
            pwdInput.requestFocus();
            return;
        }

        if (!newPwd.equals(verifyNewPw)){
            Toast.makeText(this, R.string.pwd_not_same, Toast.LENGTH_SHORT).show();
            verifyInput.requestFocus();
            return;
        }

        if (forgetPwd && TextUtils.isEmpty(verifyCode)){
            Toast.makeText(this, R.string.please_input_verifycode, Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_waiting), false);
        // Stored in the inherited verifyCodeTask field and run on the thread pool executor rather
        // than the default serial one.
        verifyCodeTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // A nonzero result from this call is returned as the error code without
                    // contacting the password endpoint.
                    int code = AppHelper.getLocalizedString(MdyPwdActivity.this, phoneNumber);
                    if (code != 0){
                        return code;
                    }

                    // Both passwords are sent as hex MD5 digests. In reset mode the old one is
                    // left out, and the code index and code are sent instead.
                    String nps = Md5Utils.toHexString(Md5Utils.md5(newPwd.getBytes()));
                    String pwd = Md5Utils.toHexString(Md5Utils.md5(oldPwd.getBytes()));
                    RequestBody formBody = null;

                    if (forgetPwd){
                        formBody = RequestBody.create(
                                MediaType.parse("application/x-www-form-urlencoded"),
                                TheAppLike.buildQueryString( "new", nps,
                                        "verifyNo", verifyCodeIndex,
                                        "verifyCode", verifyCode));
                    } else {
                        formBody = RequestBody.create(
                                MediaType.parse("application/x-www-form-urlencoded"),
                                TheAppLike.buildQueryString( "new", nps,
                                        "old", pwd));
                    }

                    // The base URL comes from the key-nodejs-url preference, with the phone number
                    // appended as the last path segment.
                    String url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getString("key-nodejs-url", null);

                    url += "/password/" + phoneNumber;

                    // 发送请求
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    requestBuilder.post(formBody);
                    Response response = TheAppLike.httpClient.newCall(requestBuilder.build()).execute();
                    if (response.code() == 200) {
                        String body = response.body().string();
                        JSONObject object = new JSONObject(body);
                        String errorCode = object.getString("errorcode");
                        // Both the hex form and a plain 0 count as success.
                        if ("0x0000".equals(errorCode) || "0".equals(errorCode)){
                            return 0;
                        }

                        // The prefix is dropped and the rest is parsed as decimal, then offset by
                        // 9000: 0x0046 becomes 46 and then 9046, the wrong-old-password case
                        // handled in onPostExecute. A value that does not parse throws and ends as
                        // 9002.
                        if(errorCode.startsWith("0x")){
                            errorCode = errorCode.substring(2);
                        }
                        return Integer.parseInt(errorCode) + 9000;
                    }

                    // For any non-200 status, the status itself, such as 404, becomes the error
                    // code.
                    response.close();
                    return response.code();

                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    // Network, JSON and number-parsing failures all end up as 9002 after logging.
                    return 9002;
                }
            }

            @Override
            protected void onPostExecute(Integer code) {
                super.onPostExecute(code);
                progressDialog.dismiss();

                if (code == 0){
                    Toast.makeText(MdyPwdActivity.this, R.string.mdy_pwd_success, Toast.LENGTH_SHORT).show();
                    // 修改现有缓存密码
                    PreferenceManager.getDefaultSharedPreferences(MdyPwdActivity.this).edit().putString("com.PASSWORD", newPwd).commit();
                    // RESULT_OK tells the calling activity that the password changed.
                    setResult(RESULT_OK);
                    finish();
                    return;
                }

                if (code == 9046){
                    new AlertDialog.Builder(MdyPwdActivity.this)
                            .setMessage(getString(R.string.original_pwd_error))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                Toast.makeText(MdyPwdActivity.this, ErrorMessages.formatError(MdyPwdActivity.this, code), Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onShowOrHidePwd(View v) {
        // Expects the EditText to be the first child of the button's parent.
        ImageButton button = (ImageButton) v;
        ViewGroup group = (ViewGroup) button.getParent();
        EditText editText = (EditText) group.getChildAt(0);
        int selectionStart = editText.getSelectionStart();

        // Any method other than the password mask counts as visible, so the first tap on an
        // unmasked field masks it.
        if (editText.getTransformationMethod() != PasswordTransformationMethod.getInstance()){
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Changing the transformation method moves the cursor, so the saved position is put
            // back in both branches.
            editText.setSelection(selectionStart);
            button.setImageResource(R.drawable.ic_hide_pwd);
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            button.setImageResource(R.drawable.ic_show_pwd);
            editText.setSelection(selectionStart);
        }
    }

    @Override
    public void onVerifyCodeGotten(View v) {
        super.onVerifyCodeGotten(v);
        if (TextUtils.isEmpty(verifyCode)){
            return;
        }
        // Moves on only once the base class has produced a non-empty code.
        goToNextStep();
    }
}
