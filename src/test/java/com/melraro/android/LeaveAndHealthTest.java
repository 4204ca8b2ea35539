/*
 * Exercises three screens: the leave request, the temperature entry and the medication schedule.
 * Each test signs in as a parent or a teacher and builds the activity with the extras its caller
 * passes. It fills the fields through dialogs or direct calls to the activity's handlers, then
 * waits for the activity to finish once the backend answers. Finally it reads the backend's store,
 * the messages sent to a receiver and, for leave, the app's local SQLite table. The backend starts
 * fresh before each test and stops after it.
 */
package com.melraro.android;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.AskForLeaveActivity;
import com.melraro.android.testing.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.backend.BackendServer;

import static com.melraro.android.AttendanceTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leave, temperature and medication, each screen opened with the extras its caller gives
 * (MainActivity.onAskLeave and onAddPill, BabiesActivity's temperature item), against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveAndHealthTest {

    /**
     * Gives each test a new directory for the backend's data, so stored rows never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Lists the im_msg rows whose receiver_id matches user. The stored Number is narrowed to int
     * and boxed before equals, so values stored as Long or Integer both match.
     */
    private List<Map<String, Object>> messagesTo(int user) {
        return backend.store.find("im_msg", m -> Integer.valueOf(user).equals(((Number) m.get("receiver_id")).intValue()));
    }

    @Test
    public void parentAsksLeaveForTheBabyAndTheTeacherIsTold() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        Intent intent = new Intent(app, AskForLeaveActivity.class);
        // The baby index is taken from the app's current baby after sign-in.
        intent.putExtra("extra-baby-idx", TheAppLike.getCurrentBabyIndex(app));
        intent.putExtra("extra_user_index", 4);
        AskForLeaveActivity screen = Robolectric.buildActivity(AskForLeaveActivity.class, intent).setup().get();
        assertFalse(screen.isFinishing());
        TextView teacher = screen.findViewById(R.id.askforleave_to_teacher);
        assertEquals("Teacher Li", teacher.getText().toString());

        // a missing reason is refused, and nothing is sent
        screen.onConfirmAskLeave(null);
        // A confirm with no reason sets the field's error, and no attendance row exists yet.
        EditText reason = screen.findViewById(R.id.askforleave_reason);
        assertEquals(screen.getString(R.string.plz_input_reason), reason.getError().toString());
        assertTrue(backend.store.find("attendance", a -> true).isEmpty());

        reason.setText("fever");
        TextView date = screen.findViewById(R.id.askforleave_date);
        // onAskLeaveDate opens a DatePickerDialog, which ShadowDialog then returns as the latest
        // dialog.
        screen.onAskLeaveDate(date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Tomorrow is computed from the device clock, so the picked day and the expected stored
        // date both move with the day of the run.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handling finish before the date text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        // Choosing tomorrow shows the tomorrow string instead of a formatted date.
        assertEquals(screen.getString(R.string.tomorrow), date.getText().toString());

        TextView time = screen.findViewById(R.id.askforleave_time);
        screen.onAskLeaveTime(time);
        AlertDialog halves = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the half-day list is the afternoon, shown as the pm string.
        shadowOf(halves.getListView()).performItemClick(1);
        assertEquals(screen.getString(R.string.pm), time.getText().toString());

        TextView duration = screen.findViewById(R.id.askforleave_duration);
        // The duration is set as text in the absent_d_day format with 3, not through the picker;
        // the stored description still carries the 3.
        duration.setText(screen.getString(R.string.absent_d_day, 3));
        screen.onConfirmAskLeave(null);
        // await comes from AttendanceTest and waits until the screen finishes after the backend's
        // reply.
        await("the leave's answer", screen::isFinishing);
        assertEquals(screen.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // Formatted with the same pattern as the stored punched time.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        Map<String, Object> leave = backend.store.find("attendance", a -> true).get(0);
        // The afternoon choice is stored as 12:00:00 on the chosen day.
        assertEquals(day + " 12:00:00", leave.get("punchedtime"));
        // The description joins days and reason with a slash: 3 and fever give 3/fever.
        assertEquals("3/fever", leave.get("description"));
        List<Map<String, Object>> told = messagesTo(2);
        // The message to receiver 2 wraps the same fields in #[leave/...]#: a leading 1, then day,
        // days and reason, separated by slashes.
        assertEquals("#[leave/1/" + day + "/3/fever]#", told.get(0).get("content"));
        // The leave is also saved in the local table, keyed by the backend row's index, with
        // direct set to 2.
        try (Cursor row = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(
                "SELECT direct, description FROM attendence WHERE my_index = ?", new String[]{String.valueOf(leave.get("index"))})) {
            assertTrue(row.moveToFirst());
            assertEquals(2, row.getInt(0));
            assertEquals("3/fever", row.getString(1));
        }
    }

    /** The NumberPicker of the latest duration dialog. */
    private static NumberPicker durationPicker() {
        // custom is the alert's custom frame. The picker is the first child of its first child, so
        // this cast breaks if the dialog's layout nests differently.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(R.id.custom);
        return (NumberPicker) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void durationPickerReopensAtTheChosenDays() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        Intent intent = new Intent(app, AskForLeaveActivity.class);
        intent.putExtra("extra-baby-idx", TheAppLike.getCurrentBabyIndex(app));
        intent.putExtra("extra_user_index", 4);
        AskForLeaveActivity screen = Robolectric.buildActivity(AskForLeaveActivity.class, intent).setup().get();
        TextView duration = screen.findViewById(R.id.askforleave_duration);

        duration.performClick();
        NumberPicker days = durationPicker();
        // NumberPicker.setValue does not notify the listener, so the change from 1 to 3 is sent by
        // hand; after dismissing, the text must show 3 days.
        shadowOf(days).getOnValueChangeListener().onValueChange(days, 1, 3);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(screen.getString(R.string.absent_d_day, 3), duration.getText().toString());

        duration.performClick();
        // Reopening the dialog starts from the chosen 3, not from the first value.
        assertEquals(3, durationPicker().getValue());
    }

    @Test
    public void teacherRecordsABabysTemperature() {
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        Intent intent = new Intent(app, AddBabyTemperatureActivity.class);
        intent.putExtra("extra-baby-idx", 2);
        intent.putExtra("extra-baby-name", "Xiaohong");
        AddBabyTemperatureActivity screen = Robolectric.buildActivity(AddBabyTemperatureActivity.class, intent).setup().get();
        // Each picker's change is passed to onValueChange by hand, since setValue fires no
        // listener. The whole part 38 and the tenth 5 give 38.5.
        screen.mNumberPicker1.setValue(38);
        screen.onValueChange(screen.mNumberPicker1, 37, 38);
        screen.mNumberPicker2.setValue(5);
        screen.onValueChange(screen.mNumberPicker2, 0, 5);
        screen.onOK(null);
        await("the temperature's answer", screen::isFinishing);
        assertEquals(screen.getString(R.string.record_baby_temperature_success), ShadowToast.getTextOfLatestToast());
        Map<String, Object> stored = backend.store.find("temperature", t -> true).get(0);
        assertEquals(2, ((Number) stored.get("baby_index")).intValue());
        // Compared within 0.01 because the value is a double.
        assertEquals(38.5, ((Number) stored.get("value")).doubleValue(), 0.01);
    }

    @Test
    public void parentSchedulesMedicationThatReachesTheTeachersChat() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        Intent intent = new Intent(app, AddMedicationScheduleActivity.class);
        intent.putExtra("extra-baby-idx", 1);
        intent.putExtra("extra-baby-name", "Xiaoming");
        AddMedicationScheduleActivity screen = Robolectric.buildActivity(AddMedicationScheduleActivity.class, intent).setup().get();
        // The teacher label is filled during setup, before any input.
        assertEquals("Teacher Li", ((TextView) screen.findViewById(R.id.medication_to_teacher)).getText().toString());

        // time, then medicine, then comment are asked for, one at a time
        screen.onOK(null);
        assertEquals(screen.getString(R.string.set_take_medicine_time), screen.mMedicationTakingTimeTV.getError().toString());
        screen.onSetTakingTime(screen.mMedicationTakingTimeTV);
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(11, 30);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time is shown as hours and minutes: 11 and 30 give 11:30.
        assertEquals("11:30", screen.mMedicationTakingTimeTV.getText().toString());
        screen.onOK(null);
        assertEquals(screen.getString(R.string.input_medicine_name), screen.mMedicationTV.getError().toString());
        screen.mMedicationTV.setText("syrup");
        screen.onOK(null);
        assertEquals(screen.getString(R.string.input_medicine_dosage), screen.mMedicationDescTV.getError().toString());
        screen.mMedicationDescTV.setText("5 ml after lunch");
        screen.onOK(null);
        await("the schedule's answer", screen::isFinishing);
        assertEquals(screen.getString(R.string.add_medicine_schedual_success), ShadowToast.getTextOfLatestToast());

        // Read from the device clock; take_time is expected to start with today's date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        Map<String, Object> schedule = backend.store.find("medication_schedule", s -> true).get(0);
        String time = (String) schedule.get("take_time");
        // Only the date and 11:30 are fixed; the seconds are not checked.
        assertTrue(time, time.startsWith(today + " 11:30:"));
        // The chat content holds the schedule's index, 1, the full take time, the medicine and the
        // dosage, separated by slashes.
        assertEquals("#[medicine/" + schedule.get("index") + "/1/" + time + "/syrup/5 ml after lunch]#",
                messagesTo(2).get(0).get("content"));
    }
}
