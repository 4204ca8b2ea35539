/*
 * Lets the user schedule a medication for a baby and post it to a server. onCreate loads the local
 * baby rows with the requested baby first, and loadTeacher fills the teacher label from that
 * baby's class. The two picker dialogs move babyCursor and teacherCursor and update babyIndex and
 * teacherIndex. onSetTakingTime stores the chosen time as a Calendar in the time view's tag. onOK
 * reads that tag, checks it together with the name and dosage fields, and posts the data as JSON
 * on a background thread, finishing with RESULT_OK on HTTP 200. Both cursors stay open while the
 * activity lives and are closed in onDestroy.
 */
package com.melraro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMedicationScheduleActivity extends AppCompatActivity {

    /**
     * my_index of the selected baby. It starts as the intent extra and is replaced when another
     * baby is picked in onSelBaby.
     */
    int babyIndex;

    @BindView(R.id.medication_baby)
    public TextView mBabyTV;


    @BindView(R.id.medication_name)
    public TextView mMedicationTV;

    @BindView(R.id.medication_description)
    public TextView mMedicationDescTV;

    @BindView(R.id.medication_take_time)
    public TextView mMedicationTakingTimeTV;

    /**
     * All baby rows, kept open so onSelBaby can list them. Its current row is the selected baby,
     * and loadTeacher reads class_index from that row.
     */
    private Cursor babyCursor;

    @BindView(R.id.medication_to_teacher)
    TextView mToTeacher;
    /**
     * Teachers of the selected baby's class, or null when there are none.
     */
    private Cursor teacherCursor;
    /**
     * my_index of the chosen teacher, sent as "teacher" in onOK. It stays 0 when the class has no
     * teacher.
     */
    int teacherIndex = 0;

    /**
     * Loads teachers (person type 4) of the class of the baby at the current babyCursor row, so
     * babyCursor must already be positioned. With no match, the label is hidden and teacherCursor
     * becomes null, while teacherIndex is reset to 0.
     */
    private void loadTeacher(SQLiteDatabase db) {
        teacherCursor = db.query("person", null, "`type`=? AND `class_index` = ?",
                new String[]{String.valueOf(4), String.valueOf(babyCursor.getInt(babyCursor.getColumnIndex("class_index")))}
                , null, null, null);
        if (!teacherCursor.moveToFirst()) {
            mToTeacher.setVisibility(View.GONE);
            teacherCursor.close();
            teacherCursor = null;
            teacherIndex = 0;
        } else {
            mToTeacher.setVisibility(View.VISIBLE);
            mToTeacher.setText(teacherCursor.getString(teacherCursor.getColumnIndex("name")));
            teacherIndex = teacherCursor.getInt(teacherCursor.getColumnIndex("my_index"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields 0, which is treated as no baby and closes the activity before any
        // layout is set.
        babyIndex = getIntent().getIntExtra("extra-baby-idx", 0);
        if (babyIndex == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_add_medication_schedule);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ButterKnife.bind(this);
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // Every baby row is returned, ordered by distance from babyIndex, so an exact match sorts
        // first. For babyIndex 7 and rows 5, 7 and 9, row 7 comes first (distance 0), then 5 and 9
        // in either order (distance 2). Without an exact match the nearest row comes first.
        babyCursor = db.query("baby", null, null, null, null, null, String.format("abs(`%s`-%d)", "my_index", babyIndex));
        // An empty table leaves no baby to schedule for, so the cursor is closed and the activity
        // ends.
        if (!babyCursor.moveToFirst()) {
            babyCursor.close();
            finish();
            return;
        }

        mBabyTV.setText(babyCursor.getString(babyCursor.getColumnIndex("name")));
        // The baby label is only switched to visible when there is more than one baby to choose
        // from; otherwise it keeps its layout visibility.
        if (babyCursor.getCount() > 1) {
            mBabyTV.setVisibility(View.VISIBLE);
        }

        // Must run after moveToFirst above, since loadTeacher reads class_index from the cursor's
        // current row.
        loadTeacher(db);
    }

    /**
     * Lists every teacher of the class by walking teacherCursor. Picking one moves the cursor to
     * that row and reads its my_index. Cancelling leaves teacherIndex unchanged, though the cursor
     * stays on its last row. The cursor is non-null here while the label is visible, because
     * loadTeacher hides the label whenever it nulls the cursor.
     */
    public void onMedicationTeacher(View v) {
        int count = teacherCursor.getCount();
        final String[] names = new String[count];

        for (int i = 0; i < count; i++) {
            teacherCursor.moveToPosition(i);
            names[i] = teacherCursor.getString(teacherCursor.getColumnIndex("name"));
        }
        new android.support.v7.app.AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mToTeacher.setText(names[which]);
                        teacherCursor.moveToPosition(which);
                        teacherIndex = teacherCursor.getInt(teacherCursor.getColumnIndex("my_index"));
                    }
                }).show().setCanceledOnTouchOutside(true);
    }

    public void onOK(View v) {
        // The tag is only set by onSetTakingTime, so null means no time has been picked yet.
        // Checks run in the order time, name, dosage. The first failure sets its error and stops,
        // while fields that pass have any earlier error cleared.
        final Calendar takingTime = (Calendar) mMedicationTakingTimeTV.getTag();
        if (takingTime == null) {
            mMedicationTakingTimeTV.setError(getString(R.string.set_take_medicine_time));
            return;
        }
        mMedicationTakingTimeTV.setError(null);

        if (TextUtils.isEmpty(mMedicationTV.getText())) {
            mMedicationTV.setError(getString(R.string.input_medicine_name));
            return;
        }
        mMedicationTV.setError(null);

        if (TextUtils.isEmpty(mMedicationDescTV.getText())) {
            mMedicationDescTV.setError(getString(R.string.input_medicine_dosage));
            return;
        }
        mMedicationDescTV.setError(null);

        final String name = mMedicationTV.getText().toString();
        final String description = mMedicationDescTV.getText().toString();

        // Dismissed in onPostExecute whatever the result.
        final ProgressDialog show = ProgressDialog.show(this, null, getString(R.string.please_waiting));
        // Runs on the thread pool executor, so this task does not wait behind other AsyncTasks on
        // the default serial executor.
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    // The server base URL comes from default shared preferences, and the schedule
                    // is posted to its /medication_schedule path.
                    String urlPrefix = PreferenceManager.getDefaultSharedPreferences(AddMedicationScheduleActivity.this).getString("key-nodejs-url", null);

                    String url = String.format("%s/medication_schedule", urlPrefix);

                    // Body shape: teacher, baby_index, and a schedules array holding one object
                    // with name, take_time and description.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("teacher", teacherIndex);
                    jsonObject.put("baby_index", babyIndex);
                    JSONArray jsonArray = new JSONArray();
                    JSONObject scheduleJsonObject = new JSONObject();
                    scheduleJsonObject.put("name", name);
                    // Only the hour and minute come from the picker. The date, seconds and
                    // milliseconds are those of the Calendar when it was created. For example, a
                    // picker time of 8:30 on a calendar made at 14:05:12 formats as that day's
                    // date followed by 08:30:12.
                    scheduleJsonObject.put("take_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(takingTime.getTime()));
                    scheduleJsonObject.put("description", description);
                    jsonArray.put(scheduleJsonObject);
                    jsonObject.put("schedules", jsonArray);

                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    requestBuilder.post(body);
                    Request request = requestBuilder.build();
                    // Runs synchronously on the worker thread. The status code is read before the
                    // body is closed, which releases the connection.
                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    int responseCode = response.code();
                    response.body().close();

                    // Result codes are 0 for HTTP 200, the HTTP status itself otherwise, -1 for
                    // IOException, -2 for NumberFormatException and -3 for JSONException.
                    // onPostExecute treats anything but 0 as failure and formats the code into its
                    // message.
                    return responseCode== 200?0:responseCode;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    return -2;
                } catch (IOException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);

                    return -1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -3;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                show.dismiss();

                if (result==0) {
                    Toast.makeText(AddMedicationScheduleActivity.this, R.string.add_medicine_schedual_success, Toast.LENGTH_SHORT).show();

                    // Tells the caller that a schedule was added before closing.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(AddMedicationScheduleActivity.this, String.format(getString(R.string.add_medicine_schedual_failed), result), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Either cursor can be null here: babyCursor if onCreate finished early, and teacherCursor
        // if the class had no teacher.
        if (babyCursor != null) {
            babyCursor.close();
        }
        if (teacherCursor != null) {
            teacherCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Picking a baby moves babyCursor to that row, updates babyIndex, and reloads the teachers for
     * that baby's class, so teacherIndex and the teacher label follow the new baby. The old
     * teacher cursor is closed first because loadTeacher replaces the field without closing it.
     */
    public void onSelBaby(View v) {
        int count = babyCursor.getCount();
        final String[] names = new String[count];

        for (int i = 0; i < count; i++) {
            babyCursor.moveToPosition(i);
            names[i] = babyCursor.getString(babyCursor.getColumnIndex("name"));
        }
        new android.support.v7.app.AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBabyTV.setText(names[which]);
                        babyCursor.moveToPosition(which);
                        babyIndex = babyCursor.getInt(babyCursor.getColumnIndex("my_index"));

                        if (teacherCursor != null) {
                            teacherCursor.close();
                        }
                        loadTeacher(BabyOnlineSQLiteOpenHelper.getDB());
                    }
                }).show().setCanceledOnTouchOutside(true);
    }

    /**
     * Reuses the Calendar already stored in the tag, so reopening the dialog shows the previous
     * choice and edits the same object. The first call starts from the current time. The dialog
     * uses 24-hour mode.
     */
    public void onSetTakingTime(View timeView) {
        Calendar calendar;
        if (timeView.getTag() != null) {
            calendar = (Calendar) timeView.getTag();
        } else {
            calendar = Calendar.getInstance();
        }

        final Calendar finalCalendar = calendar;
        new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                finalCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                finalCalendar.set(Calendar.MINUTE, minute);

                TextView textView = (TextView) timeView;
                textView.setText(new SimpleDateFormat("HH:mm").format(finalCalendar.getTime()));
                // onOK reads this tag, and the error that onOK set is cleared once a time exists.
                timeView.setTag(finalCalendar);
                textView.setError(null);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }
}
