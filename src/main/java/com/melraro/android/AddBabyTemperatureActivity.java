/*
 * Lets the user pick a temperature on two number pickers, whole degrees from 36 to 40 and tenths
 * from 0 to 9, and posts it for one baby to a server. onCreate reads the baby index and name from
 * the launching intent, binds the views and sets the picker ranges. onValueChange keeps the two
 * temperature fields and the label in step with the pickers. onOK reads those fields on a
 * background thread, posts them as JSON, and back on the UI thread closes the screen on HTTP 200
 * or shows a failure toast.
 */
package com.melraro.android;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.kfkt.R;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class AddBabyTemperatureActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener {

    @BindView(R.id.number_picker_1)
    public NumberPicker mNumberPicker1;
    @BindView(R.id.number_picker_2)
    public NumberPicker mNumberPicker2;
    @BindView(R.id.temperature_value)
    public TextView mCurrentTemperature;
    @BindView(R.id.temperature_baby_name)
    public TextView mCurrentBabyName;

    /**
     * Sent to the server as baby_index; it is 0 when the intent has no such extra.
     */
    private int babyIndex;
    private String babyName;

    /**
     * The chosen temperature is temperatureWhole plus temperatureTenths tenths, so 38 and 5 mean
     * 38.5; only onValueChange changes these after onCreate.
     */
    private int temperatureWhole;
    private int temperatureTenths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_temperature);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        babyIndex = getIntent().getIntExtra("extra-baby-idx", 0);
        babyName = getIntent().getStringExtra("extra-baby-name");

        // Binding must come after setContentView, or the views cannot be found, and before the
        // view fields below are used.
        ButterKnife.bind(this);

        mCurrentBabyName.setText(String.format(getString(R.string.s_current_temperature), babyName));

        mNumberPicker1.setMaxValue(40);
        mNumberPicker1.setMinValue(36);

        mNumberPicker2.setMaxValue(9);
        mNumberPicker2.setMinValue(0);

        // These starting values match the pickers' initial positions, so pressing OK without
        // touching a picker sends 37.0.
        temperatureWhole = 37;
        temperatureTenths = 0;

        mNumberPicker1.setValue(37);
        mNumberPicker2.setValue(temperatureTenths);

        // Both pickers report to this activity, and onValueChange tells them apart by reference.
        mNumberPicker1.setOnValueChangedListener(this);
        mNumberPicker2.setOnValueChangedListener(this);
    }

    /**
     * Shows a progress dialog and sends the current temperature in the background; onPostExecute
     * dismisses the dialog on both success and failure.
     */
    public void onOK(View view) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.please_waiting));

        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                MediaType MEDIA_TYPE_MARKDOWN
                        = MediaType.parse("application/json; charset=utf-8");

                JSONObject tmp_json = new JSONObject();
                try {
                    // The value is a float sum, so whole 37 and tenths 5 give 37 + 5 * 0.1f, about
                    // 37.5.
                    tmp_json.put("value", temperatureWhole + temperatureTenths * 0.1f);
                    tmp_json.put("baby_index", babyIndex);

                    RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN, String.valueOf(tmp_json));

                    Request.Builder requestBuilder = new Request.Builder();

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AddBabyTemperatureActivity.this);
                    // The base URL comes from the default shared preferences, and the endpoint
                    // path is appended to it.
                    String server = preferences.getString("key-nodejs-url", null);
                    requestBuilder.url(server + "/baby_temperature");
                    requestBuilder.post(body);

                    Request request = requestBuilder.build();
                    // Only the status code is used; the response body is closed right away.
                    okhttp3.Response response = TheAppLike.httpClient.newCall(request).execute();
                    int code = response.code();
                    response.body().close();
                    return code;
                } catch (Exception ex) {
                    return 9001;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                progressDialog.dismiss();

                // Only exactly 200 counts as success, and only then does the screen close; any
                // other code keeps it open with a failure toast.
                if(integer.intValue() == 200){
                    Toast.makeText(AddBabyTemperatureActivity.this, R.string.record_baby_temperature_success, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(AddBabyTemperatureActivity.this, R.string.add_baby_temperature_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Runs on the shared thread pool rather than the default serial executor, so the request
        // does not queue behind other AsyncTasks.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home button closes the screen without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == mNumberPicker1)
            temperatureWhole = newVal;
        else if (picker == mNumberPicker2)
            temperatureTenths = newVal;

        mCurrentTemperature.setText(String.format(getString(R.string.temperature_degree), temperatureWhole, temperatureTenths));
    }
}
