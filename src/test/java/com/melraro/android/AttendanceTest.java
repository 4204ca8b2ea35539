package com.melraro.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.kfkt.R;
import com.melraro.android.testing.StandInBackend;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A day's attendance (AttendanceListActivity as MainActivity.onBabysafe and onViewAttendance open it) and the
 * day's statistics with the list behind each number (AttendanceStatActivity), against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls done for up to 10 seconds. Each round runs the main looper's queued work, so callbacks
     * posted by background loads reach the screen, then sleeps 20 ms to let those threads move on.
     */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails with
            // "waited for" and the description instead of looping forever.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs work posted in the round that made done true, so the screen is
        // settled when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The date offset days from now as yyyy-MM-dd; Calendar.add carries across month and year
     * ends, so day(-1) on the first of a month gives the last day of the one before.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /** A punch of the card reader (a device the stand-in has no route for) goes into the backend's store. */
    private void punch(int baby, int user, int direct, String time, Object temperature) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("baby_index", baby);
        row.put("user_index", user);
        row.put("direct", direct);
        row.put("punchedtime", time);
        row.put("snapshot", backend.url() + "/files/snap-" + direct + ".jpg");
        row.put("temperature", temperature);
        backend.store.insert("attendance", row);
    }

    /**
     * Walks the tree depth-first and appends each visible TextView's text with a '|' after it;
     * only the TextView's own visibility is checked, not that of its parents.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static String rows(AttendanceListActivity.AttendanceListFragment list) {
        RecyclerView recycler = list.recyclerView;
        // A RecyclerView only creates and binds its rows during layout, so it is measured and laid
        // out at 480 by 1600 before it is read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return texts(recycler);
    }

    @Test
    public void parentFollowsTheBabysDaysAndTheCalendarMarksThem() {
        punch(1, 4, 0, day(0) + " 08:05:00", 36.6);
        punch(1, 4, 1, day(0) + " 17:30:00", 0);
        punch(1, 4, 0, day(-1) + " 08:20:00", 0);
        StandInBackend.signIn(RuntimeEnvironment.getApplication(), StandInBackend.PARENT);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class);
        intent.putExtra("extra-baby-idx", 1);
        intent.putExtra("extra-baby-name", "Xiaoming");
        intent.putExtra("extra_user_index", 4);
        AttendanceListActivity screen = Robolectric.buildActivity(AttendanceListActivity.class, intent).setup().get();
        AttendanceListActivity.AttendanceListFragment list = (AttendanceListActivity.AttendanceListFragment) screen.fragments[0];
        // Today has two punches for baby 1, in at 08:05 and out at 17:30, so yesterday's punch
        // must not count.
        await("today's punches", () -> list.getItemCount() == 2);
        String today = rows(list);
        assertTrue(today, today.contains("Left|17:30|") && today.contains("Arrived|08:05|体温：36.6|"));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
                ((TextView) screen.findViewById(R.id.day_in_month)).getText().toString());

        screen.onShowPreviewDay(null);
        await("yesterday's punch", () -> list.getItemCount() == 1);
        // The shown day is kept in the intent's key-date extra.
        assertEquals(day(-1), screen.getIntent().getStringExtra("key-date"));
        screen.onShowNextDay(null);
        await("today again", () -> list.getItemCount() == 2);
        // The first step forward returned to today; this second one leaves the date at today, so
        // stepping stops at the current day.
        screen.onShowNextDay(null);
        assertEquals(day(0), screen.getIntent().getStringExtra("key-date"));

        screen.onPickDate(null);
        shadowOf(Looper.getMainLooper()).idle();
        AttendanceListActivity.DatePickerDialogFragment picker = (AttendanceListActivity.DatePickerDialogFragment)
                screen.getSupportFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof AttendanceListActivity.DatePickerDialogFragment).findFirst().get();
        MaterialCalendarView calendar = picker.getView().findViewById(R.id.calendar_view);
        String dayOfMonth = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // Today has punches, so its day cell in the picker carries a DotSpan, which marked() looks
        // for.
        await("the calendar marks today", () -> marked(calendar, dayOfMonth));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow is chosen and confirmed, yet the list keeps today's two punches and the day
        // number stays today's.
        calendar.setSelectedDate(tomorrow);
        picker.getView().findViewById(R.id.pick_date_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getItemCount());
        assertEquals(dayOfMonth, ((TextView) screen.findViewById(R.id.day_in_month)).getText().toString());
    }

    @Test
    public void aRecreatedScreenStillStepsToThePreviousDay() {
        punch(1, 4, 0, day(-1) + " 08:20:00", 0);
        StandInBackend.signIn(RuntimeEnvironment.getApplication(), StandInBackend.PARENT);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class);
        intent.putExtra("extra-baby-idx", 1);
        intent.putExtra("extra_user_index", 4);
        // recreate() replaces the activity after setup, so the previous-day step runs on a rebuilt
        // instance.
        AttendanceListActivity screen = Robolectric.buildActivity(AttendanceListActivity.class, intent)
                .setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onShowPreviewDay(null);
        // The fragment is read after the step, from the recreated screen.
        AttendanceListActivity.AttendanceListFragment list = (AttendanceListActivity.AttendanceListFragment) screen.fragments[0];
        await("yesterday's punch", () -> list.getItemCount() == 1);
    }

    @Test
    public void masterSeesTheDaysNumbersAndTheListBehindEach() {
        // A punch with baby_index 0 counts as a teacher's: the two in-punches give arrived "1
        // teachers, 1 babies", and baby 1's out-punch gives left "0 teachers, 1 babies".
        punch(0, 2, 0, day(0) + " 07:50:00", 0);
        punch(1, 4, 0, day(0) + " 08:05:00", 0);
        punch(1, 4, 1, day(0) + " 17:30:00", 0);
        StandInBackend.signIn(RuntimeEnvironment.getApplication(), StandInBackend.MASTER);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class);
        intent.putExtra("extra_user_index", 1);
        AttendanceListActivity screen = Robolectric.buildActivity(AttendanceListActivity.class, intent).setup().get();
        TextView arrived = screen.findViewById(R.id.arrived_stat_text);
        await("the day's numbers", () -> arrived.length() > 0);
        assertEquals("1 teachers, 1 babies", arrived.getText().toString());
        // This 1 teacher and 2 babies are the three entries the grid lists below.
        assertEquals("1 teachers, 2 babies", ((TextView) screen.findViewById(R.id.not_arrived_stat_text)).getText().toString());
        assertEquals("0 teachers, 1 babies", ((TextView) screen.findViewById(R.id.left_stat_text)).getText().toString());
        assertEquals("1 teachers, 0 babies", ((TextView) screen.findViewById(R.id.not_left_stat_text)).getText().toString());

        // Tapping the not-arrived figure starts AttendanceStatActivity with the list behind it,
        // titled not_punch_in.
        screen.onNotArrived(screen.findViewById(R.id.not_arrived_stat_text));
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AttendanceStatActivity.class.getName(), detail.getComponent().getClassName());
        AttendanceStatActivity grid = Robolectric.buildActivity(AttendanceStatActivity.class, detail).setup().get();
        await("the grid", () -> grid.getItemCount() == 3);
        assertEquals(screen.getString(R.string.not_punch_in), grid.getTitle().toString());
        grid.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.recyclerView.layout(0, 0, 480, 1600);
        String names = texts(grid.recyclerView);
        assertTrue(names, names.contains("Teacher Zhao|") && names.contains("Xiaohong|") && names.contains("Doudou|"));
    }

    /**
     * Searches depth-first for a TextView whose text is the day number and is Spanned; the first
     * one found decides, and it is true only if it holds a DotSpan over that text.
     */
    private static boolean marked(View view, String dayOfMonth) {
        if (view instanceof TextView && dayOfMonth.equals(((TextView) view).getText().toString())
                && ((TextView) view).getText() instanceof Spanned)
            return ((Spanned) ((TextView) view).getText()).getSpans(0, dayOfMonth.length(), DotSpan.class).length > 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (marked(((ViewGroup) view).getChildAt(i), dayOfMonth))
                    return true;
        return false;
    }
}
