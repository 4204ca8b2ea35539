/*
 * Lets a user file a leave request for a baby: a date, a morning or afternoon start, a 1–30 day
 * duration, a reason and a teacher. The request is posted to the server, and a successful one is
 * mirrored as a local attendence row. onCreate loads the babies, nearest my_index first, and then,
 * through loadTeacher, the teachers of the current baby's class. The pickers read those cursors by
 * row position, so each cursor's position is shared state. The chosen date lives as a Calendar in
 * mDate's tag, and the time and duration live as view text; onConfirmAskLeave reads and parses all
 * three before posting on a background AsyncTask.
 */
package com.melraro.android.lnas.babyonline;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.Attendence;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AskForLeaveActivity extends AppCompatActivity {

    @BindView(R.id.askforleave_reason)
    EditText mReason;
    @BindView(R.id.askforleave_date)
    TextView mDate;
    @BindView(R.id.askforleave_time)
    TextView mTime;
    @BindView(R.id.askforleave_duration)
    TextView mDuration;
    @BindView(R.id.askforleave_baby)
    TextView mBaby;
    @BindView(R.id.askforleave_to_teacher)
    TextView mToTeacher;

    /**
     * my_index of the baby the leave is for; it starts as the intent extra and is replaced when
     * another baby is picked.
     */
    int babyIndex;
    /**
     * my_index of the chosen teacher, or 0 when the class has no teacher row; it is sent as is in
     * the request.
     */
    int teacherIndex = 0;
    /**
     * Rows of every baby, ordered by distance from the starting index; row N is item N of the baby
     * picker.
     */
    private Cursor babyCursor;
    /**
     * Teachers of the current baby's class, or null when there are none. onAskLeaveBaby and
     * onDestroy check for null before closing it.
     */
    private Cursor teacherCursor;

    /**
     * Needs babyCursor positioned on the selected baby, because its class_index picks the person
     * rows with type 4. The first match is preselected. With no match, the teacher view is hidden,
     * teacherIndex becomes 0, and the cursor is closed and nulled.
     */
    private void loadTeacher(SQLiteDatabase db) {
        teacherCursor = db.query("person", null, "`type`=? AND `class_index` = ?",
                new String[]{String.valueOf(4), String.valueOf(babyCursor.getInt(babyCursor.getColumnIndex("class_index")))}, null, null, null);
        if (teacherCursor.moveToFirst()) {
            mToTeacher.setVisibility(View.VISIBLE);
            mToTeacher.setText(teacherCursor.getString(teacherCursor.getColumnIndex("name")));
            teacherIndex = teacherCursor.getInt(teacherCursor.getColumnIndex("my_index"));
        } else {
            mToTeacher.setVisibility(View.GONE);
            teacherIndex = 0;
            teacherCursor.close();
            teacherCursor = null;
        }
    }

    /**
     * Lists the names of all babies in cursor order, so the tapped index doubles as the cursor
     * position. Picking one moves the cursor there, takes its my_index and reloads the teachers of
     * that baby's class.
     */
    public void onAskLeaveBaby(View v) {
        int count = babyCursor.getCount();
        final String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            babyCursor.moveToPosition(i);
            names[i] = babyCursor.getString(babyCursor.getColumnIndex("name"));
        }

        new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBaby.setText(names[which]);
                        babyCursor.moveToPosition(which);
                        babyIndex = babyCursor.getInt(babyCursor.getColumnIndex("my_index"));

                        // The old teacher cursor is closed here because loadTeacher overwrites the
                        // field with a new query.
                        if (teacherCursor != null) teacherCursor.close();
                        loadTeacher(BabyOnlineSQLiteOpenHelper.getDB());
                    }
                }).show().setCanceledOnTouchOutside(true);

    }

    /**
     * The Calendar kept in mDate's tag is shared with onConfirmAskLeave. It is created as "now" on
     * first use, and the dialog opens on it.
     */
    public void onAskLeaveDate(final View v) {
        Calendar calendar;
        if (mDate.getTag() == null) {
            calendar = Calendar.getInstance();
            mDate.setTag(calendar);
        } else {
            calendar = (Calendar) mDate.getTag();
        }

        final Calendar finalCalendar = calendar;
        new DatePickerDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar today = Calendar.getInstance();
                // These three checks silently drop any date before today, leaving the label and
                // the stored Calendar as they were; for example, picking yesterday changes
                // nothing.
                if (today.get(Calendar.YEAR) > year) return;
                if (today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) > monthOfYear)
                    return;
                if (today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == monthOfYear && today.get(Calendar.DAY_OF_MONTH) > dayOfMonth)
                    return;

                finalCalendar.set(Calendar.YEAR, year);
                finalCalendar.set(Calendar.MONTH, monthOfYear);
                finalCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                TextView tv = (TextView) v;
                // Relative labels are used only when the picked date is in the current year,
                // because day-of-year numbers are compared. With today on Dec 31, picking Jan 1
                // fails the year test and shows "01-01", not the tomorrow label.
                if (today.get(Calendar.YEAR) == finalCalendar.get(Calendar.YEAR)) {
                    if (today.get(Calendar.DAY_OF_YEAR) == finalCalendar.get(Calendar.DAY_OF_YEAR)) {
                        tv.setText(R.string.today);
                        return;
                    } else if (today.get(Calendar.DAY_OF_YEAR) - finalCalendar.get(Calendar.DAY_OF_YEAR) == -1) {
                        tv.setText(R.string.tomorrow);
                        return;
                    } else if (today.get(Calendar.DAY_OF_YEAR) - finalCalendar.get(Calendar.DAY_OF_YEAR) == -2) {
                        tv.setText(R.string.the_day_after_tomorrow);
                        return;
                    }
                }

                tv.setText(new SimpleDateFormat("MM-dd").format(finalCalendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Reads the current day count from the label by dropping its first and last characters: "(3)"
     * yields 3. A label without an integer in that middle part throws NumberFormatException. Each
     * turn of the picker rewrites the label at once, so the OK button needs no handler.
     */
    public void onAskLeaveDuration(final View v) {
        final TextView durationView = (TextView) v;
        final String content = durationView.getText().toString();
        int i = Integer.parseInt(content.substring(1, content.length() - 1));
        FrameLayout numberPickerContainer = new FrameLayout(this);
        NumberPicker numberPicker = new NumberPicker(this);
        // setValue runs after the 1..30 range is set, so the current value is checked against that
        // range.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(30);
        numberPicker.setValue(i);
        int h = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        int v2 = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                durationView.setText(getString(R.string.absent_d_day, newVal));
            }
        });
        numberPickerContainer.setPadding(h, v2, h, v2);
        numberPickerContainer.addView(numberPicker);

        new AlertDialog.Builder(this).setView(numberPickerContainer)
                .setTitle(R.string.absence)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Same pattern as the baby picker, over teacherCursor: the list index is the cursor position,
     * and picking sets teacherIndex from that row.
     */
    public void onAskLeaveTeacher(View v) {
        int count = teacherCursor.getCount();
        final String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            teacherCursor.moveToPosition(i);
            names[i] = teacherCursor.getString(teacherCursor.getColumnIndex("name"));
        }

        new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mToTeacher.setText(names[which]);
                        teacherCursor.moveToPosition(which);
                        teacherIndex = teacherCursor.getInt(teacherCursor.getColumnIndex("my_index"));
                    }
                }).show().setCanceledOnTouchOutside(true);
    }

    /**
     * Writes the chosen morning or afternoon label into the tapped view; onConfirmAskLeave tells
     * the two apart by comparing mTime's text with the am string.
     */
    public void onAskLeaveTime(final View v) {
        final String[] labels = {getString(R.string.am), getString(R.string.pm)};
        new AlertDialog.Builder(this)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) v).setText(labels[which]);
                    }
                })
                .show();
    }

    /**
     * An empty reason stops here with an inline error before any dialog or request. Otherwise a
     * progress dialog stays up until onPostExecute dismisses it.
     */
    public void onConfirmAskLeave(final View v) {
        final String reason = mReason.getText().toString();
        if (TextUtils.isEmpty(reason)) {
            mReason.requestFocus();
            mReason.setError(getString(R.string.plz_input_reason));
            return;
        } else {
            mReason.setError(null);
        }

        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.please_waiting));

        Calendar calendar;
        if (mDate.getTag() == null) {
            calendar = Calendar.getInstance();
            mDate.setTag(calendar);
        } else {
            calendar = (Calendar) mDate.getTag();
        }
        // Morning maps to 00:00:00 and anything else to 12:00:00 on the chosen day. Without a
        // picked date, the day is today.
        if (getString(R.string.am).equals(mTime.getText())) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 12);
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        String content = mDuration.getText().toString();
        // Parsed the same way as in onAskLeaveDuration, so the label must still have one character
        // on each side of the number.
        final int duration = Integer.parseInt(content.substring(1, content.length() - 1));
        final Calendar finalCalendar2 = calendar;
        // The worker returns 0 on success, -1 on an IOException, -2 when the body is not an
        // integer, and otherwise the HTTP status. Because success is turned into 0 and no HTTP
        // status is 0, onPostExecute can tell them apart. Running on THREAD_POOL_EXECUTOR keeps it
        // off the default serial executor.
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int err = 0;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AskForLeaveActivity.this);
                String nodeJsUrl = sp.getString("key-nodejs-url", null);
                // Posts to "<key-nodejs-url>/askforleave/<babyIndex>", with the fields
                // form-encoded in the body.
                String urlString = String.format("%s/askforleave/%d", nodeJsUrl, babyIndex);

                String queryString = TheAppLike.buildQueryString("leave_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(finalCalendar2.getTime())
                        , "duration", String.valueOf(duration)
                        , "description", reason
                        , "teacher", String.valueOf(teacherIndex));
                okhttp3.RequestBody requestBody = okhttp3.RequestBody
                        .create(okhttp3.MediaType.parse("application/x-www-form-urlencoded"), queryString);
                Request.Builder builder = new Request.Builder();
                builder.url(urlString);
                builder.post(requestBody);
                Request request = builder.build();
                try {
                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    err = response.code();
                    if (err == 200) {
                        // The reply body is read as the id of the new request; a non-numeric body
                        // lands in the NumberFormatException branch and gives -2.
                        int askforleave_referenceId = Integer.parseInt(response.body().string());

                        // Mirrors the request as an attendence row keyed by the server id.
                        // punchedtime is the moment of saving, not the leave date. The description
                        // packs the duration and reason as "3/fever".
                        ContentValues values = new ContentValues();
                        values.put(Attendence.INDEX, askforleave_referenceId);
                        values.put("direct", 2);
                        values.put("punchedtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        values.put("user_index", getIntent().getIntExtra("extra_user_index", 0));
                        values.put("baby_index", babyIndex);
                        values.put("description", String.format("%d/%s", duration, reason));
                        BabyOnlineSQLiteOpenHelper.fixCols(values, Attendence.class);
                        BabyOnlineSQLiteOpenHelper.getDB().insert("attendence", null, values);
                        return 0;
                    }
                    response.close();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    err = -2;
                } catch (IOException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    err = -1;
                }
                return err;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                progressDialog.dismiss();
                if (integer == 0) {
                    Toast.makeText(AskForLeaveActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the calling screen that a request was stored before this
                    // screen closes.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(AskForLeaveActivity.this, getString(R.string.error_with_code, integer), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or zero baby index ends the screen before any layout is inflated.
        babyIndex = getIntent().getIntExtra("extra-baby-idx", 0);
        if (babyIndex == 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_ask_for_leave);
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ButterKnife.bind(this);
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

        // Sorting by abs(my_index - babyIndex) puts the requested baby first, at distance 0, so
        // moveToFirst selects it. For index 5 with rows 3, 5 and 8, the order is 5, 3, 8; rows at
        // equal distance have no set order.
        babyCursor = db.query("baby", null, null, null, null, null, String.format("abs(`%s`-%d)", "my_index", babyIndex));
        if (babyCursor.moveToFirst()) {
            mBaby.setText(babyCursor.getString(babyCursor.getColumnIndex("name")));
            // The baby picker is shown only when there is more than one baby to choose from.
            if (babyCursor.getCount() > 1) {
                mBaby.setVisibility(View.VISIBLE);
            }
            loadTeacher(db);
        } else {
            Toast.makeText(this, R.string.baby_not_found, Toast.LENGTH_SHORT).show();
            babyCursor.close();
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Both cursors are closed here because they are kept open for the pickers for the whole
        // life of the screen.
        if (babyCursor != null) babyCursor.close();
        if (teacherCursor != null) teacherCursor.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow just closes the screen, with no result set.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
