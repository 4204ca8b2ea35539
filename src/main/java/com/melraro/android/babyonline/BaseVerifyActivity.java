/*
 * A base activity for a phone-number verification flow whose steps are children of a ViewAnimator:
 * step 0 takes the number and later steps take the code. Requesting a code calls a server URL read
 * from default preferences. The returned index and an expiry time of elapsedRealtime plus ten
 * minutes are saved in the activity's private preferences, then the activity advances and runs a
 * 60-second countdown. verifyCodeTask points at whichever AsyncTask is running, the request or the
 * countdown. Step changes cancel it, and while it is non-null re-requests are ignored. On create
 * and on each step back, a stored request that is still valid restores the index and reveals the
 * already-requested view.
 */
package com.melraro.android.babyonline;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.melraro.android.kfkt.R;

import okhttp3.Request;
import okhttp3.Response;

public class BaseVerifyActivity extends AppCompatActivity {

    /**
     * This key and EXTRA_EXPIRE_TIME hold the same string, so a write through one is read through
     * the other.
     */
    protected static final String KEY_PREFERENCES_EXPIRE_TIME = "extra-expire-time";
    /**
     * 10 × 60 × 1000 = 600,000 ms. It is added to elapsedRealtime when stored and subtracted again
     * when checked.
     */
    protected static final long VERIFY_CODE_EXPIRE_TIME = 10 * 60 * 1000L;
    protected static final String VERIFY_CODE_INDEX = "verify-code-index";
    protected static final String EXTRA_EXPIRE_TIME = "extra-expire-time";

    protected ViewAnimator stepAnimator;

    protected String phoneNumber;
    protected String verifyCode;

    /**
     * The index returned by the server. It is kept across rotation in the saved state and across
     * restarts in preferences.
     */
    protected int verifyCodeIndex;
    /**
     * At most one task is referenced at a time. Null means no request or countdown is running,
     * which is what allows a re-request.
     */
    protected AsyncTask<Void, Integer, Integer> verifyCodeTask;

    /**
     * Called from onCreate before any findViewById. An overriding layout must still contain every
     * view id this class looks up.
     */
    protected void setVerifyCodeLayout() {
        setContentView(R.layout.activity_request_verifycode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVerifyCodeLayout();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The number is passed under the extra "com.Lo.EMAIL"; if present, it fills the phone
        // field below.
        this.phoneNumber = getIntent().getStringExtra("com.Lo.EMAIL");
        if (!TextUtils.isEmpty(this.phoneNumber)) {
        }

        stepAnimator = (ViewAnimator) findViewById(R.id.animator_root);
        // After recreation, the displayed step and the index come from the saved state.
        if (savedInstanceState != null) {
            stepAnimator.setDisplayedChild(savedInstanceState.getInt("key-step", 0));
            this.verifyCodeIndex = savedInstanceState.getInt(VERIFY_CODE_INDEX, 0);
        }

        // A one-element array serves as an out-parameter. A valid stored request overrides the
        // index restored above.
        int[] vc = new int[1];
        if (restoreVerifyCodeState(vc)) {
            findViewById(R.id.verify_code_requested).setVisibility(View.VISIBLE);
            this.verifyCodeIndex = vc[0];
        }

        EditText phoneView = (EditText) findViewById(R.id.verify_code_0_phone);
        if (!TextUtils.isEmpty(this.phoneNumber)) {
            phoneView.setText(this.phoneNumber);
            findViewById(R.id.verify_code_0_next).requestFocus();
        } else {
            phoneView.requestFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key-step", stepAnimator.getDisplayedChild());
        outState.putInt(VERIFY_CODE_INDEX, this.verifyCodeIndex);
    }

    /**
     * Cancelling a running countdown makes its onCancelled run instead of onPostExecute.
     */
    protected void goToNextStep() {
        if (this.verifyCodeTask != null) {
            this.verifyCodeTask.cancel(true);
        }
        stepAnimator.setInAnimation(this, R.anim.slide_in_right);
        stepAnimator.setOutAnimation(this, R.anim.slide_out_left);
        stepAnimator.showNext();
    }

    protected void goToPreviousStep() {
        if (this.verifyCodeTask != null) {
            this.verifyCodeTask.cancel(true);
        }
        stepAnimator.setInAnimation(this, android.R.anim.slide_in_left);
        stepAnimator.setOutAnimation(this, android.R.anim.slide_out_right);
        stepAnimator.showPrevious();
        int[] vc = new int[1];
        // The stored window is re-checked so that returning to step 0 shows the already-requested
        // marker again.
        if (restoreVerifyCodeState(vc)) {
            findViewById(R.id.verify_code_requested).setVisibility(View.VISIBLE);
            this.verifyCodeIndex = vc[0];
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks backwards through the steps and only leaves the activity from the first one.
        if (stepAnimator.getDisplayedChild() != 0) {
            goToPreviousStep();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch not consumed by a view clears the error on the focused text field. Returning
        // false leaves the event unconsumed.
        View focused = getCurrentFocus();
        if (focused != null && focused instanceof TextView) {
            ((TextView) focused).setError(null);
        }
        return false;
    }

    public void onShowOrHidePwd(View view) {
        // This requires the button's parent to hold the password EditText as its first child.
        ImageButton button = (ImageButton) view;
        ViewGroup group = (ViewGroup) button.getParent();
        EditText pwdInput = (EditText) group.getChildAt(0);

        // Changing the transformation method resets the cursor, so the position is saved first and
        // restored afterwards.
        int start = pwdInput.getSelectionStart();
        if (pwdInput.getTransformationMethod() != PasswordTransformationMethod.getInstance()) {
            pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            pwdInput.setSelection(start);
            button.setImageResource(R.drawable.ic_hide_pwd);
        } else {
            pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            button.setImageResource(R.drawable.ic_show_pwd);
            pwdInput.setSelection(start);
        }
    }

    private void startCountdown() {
        verifyCodeTask = new AsyncTask<Void, Integer, Integer>() {

            TextView timeView;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                timeView = (TextView) findViewById(R.id.verify_code_fetch_time_desc);
                timeView.setText(String.format(getString(R.string.geting_verify_code_need_about_x_seconds), 60));
                timeView.setPaintFlags(timeView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Each loop sleeps one second and publishes second + 1 while second ≤ 59, which
                // gives 60 updates showing 59 down to 0. The 61st sleep finds second = 60 and
                // breaks.
                int second = 0;
                while (!isCancelled()) {
                    try {
                        Thread.sleep(1000);
                        if (second <= 59) {
                            publishProgress(++second);
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // Clearing the field re-enables onReRequestVerifyCode.
                verifyCodeTask = null;
                timeView.setText(R.string.retry_get_verify_code);
                timeView.setPaintFlags(timeView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                timeView.setText(String.format(getString(R.string.geting_verify_code_need_about_x_seconds), (60 - values[0])));
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // The field is cleared only if it still points at this task, so a newer task
                // stored meanwhile is kept.
                if (verifyCodeTask == this) {
                    verifyCodeTask = null;
                }
                // On cancellation this replaces onPostExecute, so the retry link is never shown.
                timeView.setText(R.string.input_verify_code_blow);
            }
        };

        verifyCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used when the user already has a code: it checks only that a number is entered, then moves
     * to the code step without contacting the server.
     */
    public void onVerifyCodeRequestedAlready(View view) {
        EditText editText = (EditText) findViewById(R.id.verify_code_0_phone);
        this.phoneNumber = editText.getText().toString().trim();
        if (TextUtils.isEmpty(this.phoneNumber)) {
            editText.setError(getString(R.string.input_number));
            editText.requestFocus();
            return;
        }

        goToNextStep();
    }

    public void onRequestVerifyCode(View view) {
        EditText editText = (EditText) findViewById(R.id.verify_code_0_phone);
        this.phoneNumber = editText.getText().toString().trim();
        if (TextUtils.isEmpty(this.phoneNumber)) {
            editText.setError(getString(R.string.input_number));
            editText.requestFocus();
            return;
        }

        editText.setError(null);

        // The progress dialog stays up until onPostExecute dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.getting_verify_code));
        this.verifyCodeTask = new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // A non-zero result from this call stops the request and becomes the task's
                    // result code.
                    int ret = AppHelper.getLocalizedString(BaseVerifyActivity.this, phoneNumber);
                    if (ret != 0) {
                        return ret;
                    }

                    SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String url = shp.getString("key-nodejs-url", null);

                    Response response = TheAppLike.httpClient.newCall(new Request.Builder()
                            .url(url + "/verify_code/" + phoneNumber)
                            .build())
                            .execute();

                    // The body is parsed as an integer index; a parse failure is caught below. The
                    // field is written from the background thread before the preferences are
                    // saved.
                    if (response.code() == 200) {
                        BaseVerifyActivity.this.verifyCodeIndex = Integer.parseInt(response.body().string());
                        // The expiry is elapsedRealtime plus ten minutes, and
                        // restoreVerifyCodeState compares against the same clock.
                        getPreferences(0).edit().putLong(EXTRA_EXPIRE_TIME, SystemClock.elapsedRealtime() + VERIFY_CODE_EXPIRE_TIME)
                                .putInt(VERIFY_CODE_INDEX, BaseVerifyActivity.this.verifyCodeIndex)
                                .apply();
                        return 0;
                    } else {
                        int code = response.code();
                        response.close();
                        // Any HTTP status other than 200 is passed back as the result code.
                        return code;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Network, parse and any other exception all map to 9002, which onPostExecute
                    // reports with the generic error toast.
                    return 9002;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                super.onPostExecute(integer);
                verifyCodeTask = null;
                // 9041 gets its own dialog, any other non-zero result a toast, and 0 advances and
                // starts the countdown.
                if (integer == 9041) {
                    new AlertDialog.Builder(BaseVerifyActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(getString(R.string.your_number_is_not_recorded_in_school))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else if (integer != 0) {
                    Toast.makeText(BaseVerifyActivity.this, R.string.get_verify_code_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The activity only advances from step 0, so a re-request made on the code
                    // step stays there.
                    if (stepAnimator.getDisplayedChild() == 0) {
                        goToNextStep();
                    }
                    startCountdown();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onReRequestVerifyCode(View view) {
        // While a request or countdown is running, taps on the retry link are ignored.
        if (this.verifyCodeTask != null) {
            return;
        }
        onRequestVerifyCode(null);
    }

    //验证完毕的
    public void onVerifyCodeGotten(View view) {
        EditText editText = (EditText) findViewById(R.id.verification_code_code);
        // Unlike the phone number, the code is not trimmed, and only emptiness is checked.
        this.verifyCode = editText.getText().toString();
        if (TextUtils.isEmpty(this.verifyCode)) {
            editText.setError(getString(R.string.input_correct_verify_code));
            return;
        }

        editText.setError(null);

        if (this.verifyCodeTask != null) {
            // Cancelling the countdown triggers its onCancelled, which replaces the timer text
            // with the enter-code hint.
            this.verifyCodeTask.cancel(true);
            this.verifyCodeTask = null;
        }
    }

    /**
     * Writes the stored index into vc[0] and returns true only when a request time is stored and
     * now falls in a set window. Now must be at least the request time, which is expiry minus 10
     * minutes, and before the expiry.
     */
    private boolean restoreVerifyCodeState(int[] vc) {
        // getPreferences(0) is the activity's own private preferences file, the same one
        // onRequestVerifyCode writes.
        SharedPreferences pref = getPreferences(0);
        long expireTime = pref.getLong(KEY_PREFERENCES_EXPIRE_TIME, 0);
        if (expireTime == 0) {
            return false;
        }

        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime restarts from zero at boot, so after a reboot now is usually below the
        // request time and the stored entry is rejected here.
        if (now < expireTime - VERIFY_CODE_EXPIRE_TIME) {
            return false;
        }

        if (now < expireTime) {
            // If no index was stored, 0 is written.
            vc[0] = getPreferences(0).getInt(VERIFY_CODE_INDEX, 0);
            return true;
        }

        return false;
    }
}
