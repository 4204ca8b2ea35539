/*
 * Shows one day of attendance: a header with the weekday and day of month, plus a pager holding a
 * statistics page and a list of punch records. The activity owns the selected day as a yyyy-MM-dd
 * string. The next-day, previous-day and date-picker handlers change that day, redraw the header
 * and pass it to every page through DateChangeListener.onDateChanged. The list page fetches the
 * day's records from the server, upserts them into the local attendence table, then reads them
 * back with SQL. The statistics page fetches a JSON summary. The picker dialog marks the days that
 * already have local rows for the baby. When TheAppLike.isTypeSix is true, only the list page is
 * built and the tab strip is hidden.
 */
package com.melraro.android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.Attendence;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.babyonline.view.PagerSlidingTabStrip;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.databinding.CalendarBinding;
import com.melraro.android.lnas.babyonline.databinding.StatBinding;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceListActivity extends AppCompatActivity {
    /**
     * Header background colours, picked by day of week modulo the array length. The five entries
     * cycle over seven weekdays, so two pairs of weekdays share a colour.
     */
    private static final int[] HEADER_COLORS = new int[]{
            Color.parseColor("#33B5E5"),
            Color.parseColor("#AA66CC"),
            Color.parseColor("#99CC00"),
            Color.parseColor("#FFBB33"),
            Color.parseColor("#FF4444")
    };
    /**
     * Set in onCreate; its adapter count drives the loops that notify every page of a new date.
     */
    private ViewPager viewPager;
    /**
     * Pages indexed by pager position. instantiateItem overwrites each slot with the instance the
     * FragmentManager actually attached, so date changes reach live fragments.
     */
    DateChangeListener[] fragments;
    /**
     * Currently shown day in yyyy-MM-dd form. onCreate initialises it, and the date handlers and
     * the picker change it.
     */
    private String date;

    /**
     * Recomputes the header from the date field. If the string does not parse, the header keeps
     * its old content and the error is only printed.
     */
    private void refreshDateHeader() {
        TextView dayInWeek = (TextView) findViewById(R.id.day_in_week);
        TextView dayInMonth = (TextView) findViewById(R.id.day_in_month);
        View headerArea = findViewById(R.id.header_area);
        try {
            Date time = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);

            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Saturday (7) maps to 7 % 5 = 2.
            int index = calendar.get(Calendar.DAY_OF_WEEK) % HEADER_COLORS.length;
            headerArea.setBackgroundColor(HEADER_COLORS[index]);

            String[] items = getResources().getStringArray(R.array.weekday);
            // Subtracting one turns Calendar's Sunday-first 1..7 numbering into a 0..6 index, so
            // the weekday array must hold seven entries starting with Sunday.
            dayInWeek.setText(items[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
            dayInMonth.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        } catch (ParseException err) {
            err.printStackTrace();
        }
    }

    /**
     * Called by the picker's OK button. Days after today are ignored, and picking the day already
     * shown does nothing.
     */
    private void setSelectedDate(CalendarDay date) {
        Calendar today = Calendar.getInstance();
        String striToday = new SimpleDateFormat("yyyy-MM-dd").format(today.getTime());
        String striDate = new SimpleDateFormat("yyyy-MM-dd").format(date.getDate());
        // Zero-padded yyyy-MM-dd strings sort lexicographically in date order, so a negative
        // result means the picked day lies in the future.
        if (striToday.compareTo(striDate) < 0) {
            return;
        }

        if (striDate.equals(this.date)) {
            return;
        }
        this.date = striDate;
        refreshDateHeader();
        // Notifies every page; each page reloads only if the date differs from the one it holds.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            fragments[i].onDateChanged(this.date);
        }
    }

    /**
     * Click handler from layout XML. It forwards to the current page, which must be the
     * AttendanceStatFragment; in the non-type-six layout that is position 0.
     */
    public void onArrived(View view) {
        ((AttendanceStatFragment) fragments[viewPager.getCurrentItem()]).onArrived(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_day_attendance);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Uses the date passed under key-date; a missing or empty extra falls back to today.
        if (TextUtils.isEmpty(date = getIntent().getStringExtra("key-date"))) {
            date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        }
        refreshDateHeader();
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Type-six setup gets a single list page and no tabs; otherwise position 0 is statistics
        // and position 1 is the list.
        if (TheAppLike.isTypeSix(this)) {
            fragments = new DateChangeListener[]{
                    AttendanceListFragment.newInstance(date, getIntent().getIntExtra(AttendanceListFragment.EXTRA_USER_INDEX,
                            0), getIntent().getIntExtra(AttendanceListFragment.EXTRA_BABY_INDEX, 0))
            };
            findViewById(R.id.tabs).setVisibility(View.GONE);
        } else {
            fragments = new DateChangeListener[]{
                    AttendanceStatFragment.newInstance(date),
                    AttendanceListFragment.newInstance(date, getIntent().getIntExtra(AttendanceListFragment.EXTRA_USER_INDEX,
                            0), getIntent().getIntExtra(AttendanceListFragment.EXTRA_BABY_INDEX, 0))
            };
        }

        viewPager = ((ViewPager) findViewById(R.id.view_pager));
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // Titles are indexed by position; with a single page only the first title is ever
            // used, and its tab strip is hidden anyway.
            String titles[] = {
                    getString(R.string.attendance_stat),
                    getString(R.string.my_attendance)
            };

            @Override
            public Fragment getItem(int position) {
                return (Fragment) fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After recreation the super call returns the fragment the FragmentManager
                // restored, not the one created in onCreate. Storing it keeps the array pointing
                // at the attached page.
                Object item = super.instantiateItem(container, position);
                fragments[position] = (DateChangeListener) item;
                return item;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);
    }

    public void onLeft(View view) {
        ((AttendanceStatFragment) fragments[viewPager.getCurrentItem()]).onLeft(view);
    }

    public void onNotArrived(View view) {
        ((AttendanceStatFragment) fragments[viewPager.getCurrentItem()]).onNotArrived(view);
    }

    public void onNotLeft(View view) {
        ((AttendanceStatFragment) fragments[viewPager.getCurrentItem()]).onNotLeft(view);
    }

    /**
     * Opens the picker on the current day and passes the intent's indexes. Only the baby index is
     * used there, to mark days that have records.
     */
    public void onPickDate(View view) {
        DatePickerDialogFragment.newInstance(date, getIntent().getIntExtra(AttendanceListFragment.EXTRA_USER_INDEX,
                0), getIntent().getIntExtra(AttendanceListFragment.EXTRA_BABY_INDEX, 0)).show(getSupportFragmentManager(), null);
    }

    /**
     * Advances one day, but not past today. The check compares year and day-of-year, so it stops
     * exactly on today's date.
     */
    public void onShowNextDay(View view) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date time = format.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);

            Calendar today = Calendar.getInstance();

            if ((calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                    (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
                return;
            }

            // Adding to DAY_OF_MONTH rolls over month and year ends, so the last day of a month is
            // followed by the first day of the next.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            date = format.format(calendar.getTime());
            // Writes the new day back into the intent, so a later read of key-date in onCreate
            // picks up the shown day.
            getIntent().putExtra("key-date", date);
            refreshDateHeader();
            // Same notification loop as setSelectedDate; each page ignores a date it already
            // shows.
            for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                fragments[i].onDateChanged(this.date);
            }
        } catch (ParseException err) {
            err.printStackTrace();
        }
    }

    /**
     * Goes back one day with no lower limit. The first of a month becomes the last day of the
     * previous month, through Calendar's rollover.
     */
    public void onShowPreviewDay(View view) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date time = format.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);

            calendar.add(Calendar.DAY_OF_MONTH, -1);
            date = format.format(calendar.getTime());
            // Keeps the intent's key-date in step with the shown day, as in onShowNextDay.
            getIntent().putExtra("key-date", date);
            refreshDateHeader();
            for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                fragments[i].onDateChanged(this.date);
            }
        } catch (ParseException err) {
            err.printStackTrace();
        }
    }

    public void onViewMoreItems(View view) {

    }

    /**
     * Row holder for the punch list. It binds the two standard text ids, a temperature line and
     * the snapshot icon.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView subtitleView;
        final TextView temperatureView;
        final ImageView iconView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            subtitleView = ((TextView) itemView.findViewById(android.R.id.text2));
            temperatureView = ((TextView) itemView.findViewById(R.id.text_temperature));
            iconView = (ImageView) itemView.findViewById(android.R.id.icon);
            // Tags the icon with its holder, so onViewPicture can recover the row position from
            // the clicked view alone.
            iconView.setTag(R.id.click_tag, this);
        }
    }

    /**
     * Click handler for a row's icon. It finds the row through the holder tag and opens the
     * snapshot of that row in the gallery.
     */
    public void onViewPicture(View view) {
        ItemViewHolder viewHolder = (ItemViewHolder) view.getTag(R.id.click_tag);
        int position = viewHolder.getAdapterPosition();
        // NO_POSITION is returned while the row is being removed or the adapter has pending
        // changes; the click is dropped then.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The current page must be the list fragment. Its cursor rows map one-to-one onto adapter
        // positions, so moving to the same position reads the clicked record.
        Cursor cursor = ((AttendanceListFragment) fragments[viewPager.getCurrentItem()]).cursor;
        cursor.moveToPosition(position);
        String snpashot = cursor.getString(cursor.getColumnIndex("snapshot"));
        // A record with no snapshot URI opens nothing.
        if (TextUtils.isEmpty(snpashot)) {
            return;
        }
        ImageGalleryActivity.start(this, view, Uri.parse(snpashot));
    }

    /**
     * Implemented by every pager page. It receives each new yyyy-MM-dd day chosen in the activity.
     */
    public interface DateChangeListener {
        void onDateChanged(String date);
    }

    /**
     * Dialog with a month calendar. It preselects the current day, marks days that have local
     * attendance rows for the baby, and reports the chosen day back to the activity.
     */
    public static class DatePickerDialogFragment extends DialogFragment {
        private String date;
        private int babyIndex;
        /**
         * Set in onCreateView; onViewCreated and the background query's posted runnable both use
         * it.
         */
        private CalendarBinding binding;

        /**
         * Packs the day and the indexes under the list fragment's keys, so both fragments read the
         * same argument names.
         */
        public static DatePickerDialogFragment newInstance(String date, int userIndex, int babyIndex) {
            Bundle argments = new Bundle();
            argments.putString(AttendanceListFragment.KEY_DATE, date);
            argments.putInt(AttendanceListFragment.EXTRA_BABY_INDEX, babyIndex);
            argments.putInt(AttendanceListFragment.EXTRA_USER_INDEX, userIndex);

            DatePickerDialogFragment fragment = new DatePickerDialogFragment();
            fragment.setArguments(argments);
            fragment.setStyle(STYLE_NO_TITLE, R.style.AnimationPane);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            date = getArguments().getString(AttendanceListFragment.KEY_DATE);
            getArguments().getInt(AttendanceListFragment.EXTRA_USER_INDEX);
            // The baby index filters the marking query; a value of 0 means rows stored with
            // baby_index 0.
            babyIndex = getArguments().getInt(AttendanceListFragment.EXTRA_BABY_INDEX);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            binding = DataBindingUtil.inflate(inflater, R.layout.attendance_date_picker, container, false);
            return binding.getRoot();
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            binding.pickDateCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            // The hosting activity must be an AttendanceListActivity; setSelectedDate then rejects
            // future days or the same day.
            binding.pickDateOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AttendanceListActivity activity = (AttendanceListActivity) getActivity();
                    activity.setSelectedDate(binding.calendarView.getSelectedDate());
                    dismiss();
                }
            });
            try {
                Calendar calendar = Calendar.getInstance();
                // Preselects the current day. A day string that does not parse skips the
                // preselection and the marking query, and the failure is only printed.
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
                binding.calendarView.setSelectedDate(calendar);
                // The database read runs off the main thread; the collected dates are handed back
                // through calendarView.post.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Yields one row per distinct calendar day with records for the baby,
                        // because the rows are grouped by DATE(punchedtime), newest day first.
                        String sql = String.format(
                                "SELECT DATE(%s) AS date,%s,%s FROM %s WHERE `baby_index` = %d " +
                                        "GROUP BY date ORDER by date DESC",
                                "punchedtime", Attendence.INDEX,
                                "_id", "attendence", babyIndex);
                        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                        Cursor cursor = db.rawQuery(sql, null);
                        final Collection<CalendarDay> dates = new ArrayList<CalendarDay>();
                        // On an empty result moveToFirst leaves the cursor after the last row, so
                        // the loop body never runs and no day is marked.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                Calendar calendar = Calendar.getInstance();
                                // A row whose date fails to parse is skipped; the rest are still
                                // marked.
                                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").
                                        parse(cursor.getString(cursor.getColumnIndex("date"))));
                                dates.add(CalendarDay.from(calendar));
                            } catch (ParseException err) {
                                err.printStackTrace();
                            }

                            cursor.moveToNext();
                        }
                        cursor.close();

                        // The decorator is added on the main thread, after all dates have
                        // been collected.
                        binding.calendarView.post(new Runnable() {
                            @Override
                            public void run() {
                                binding.calendarView.addDecorator(new CalendarDecorator(Color.parseColor("#FF3F80"),
                                        dates));
                            }
                        });
                    }
                });
            } catch (ParseException err) {
                err.printStackTrace();
            }
        }

        /**
         * Marks every day in its set with a text style, a colour and a small green dot.
         */
        public class CalendarDecorator implements DayViewDecorator {
            private int color;
            private HashSet<CalendarDay> dates;

            public CalendarDecorator(int color, Collection<CalendarDay> dates) {
                this.color = color;
                // Copies the dates into a HashSet, so shouldDecorate does constant-time lookups
                // based on CalendarDay equality.
                this.dates = new HashSet<>(dates);
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.addSpan(new TextAppearanceSpan(getContext(), R.style.CalendarDialogAnimationDayVew));
                view.addSpan(new ForegroundColorSpan(color));
                // The dot radius is 3 dp converted to pixels; at density 2.0 it is 6 px.
                view.addSpan(new DotSpan(3 * getResources().getDisplayMetrics().density, Color.parseColor("#2E7D32")));
            }

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return this.dates.contains(day);
            }
        }
    }

    /**
     * List page of one day's punch records. Each load first syncs the day from the server into the
     * local attendence table, then queries that table, with params as the filter.
     */
    public static class AttendanceListFragment extends CursorAdapter2 implements DateChangeListener {
        private TextDrawable loadingPlaceholder;
        private TextDrawable noPhotoPlaceholder;

        /**
         * Argument and saved-state keys, shared with DatePickerDialogFragment and used by the
         * activity to read its intent extras.
         */
        public static final String EXTRA_USER_INDEX = "extra_user_index";
        public static final String EXTRA_BABY_INDEX = "extra-baby-idx";
        public static final String KEY_DATE = "key-date";
        /**
         * Current filter, built in onCreate from saved state or the arguments; babyIndex takes
         * precedence over userIndex.
         */
        QueryParams params;

        public static AttendanceListFragment newInstance(String date, int userIndex, int babyIndex) {
            Bundle argments = new Bundle();
            argments.putString(KEY_DATE, date);
            argments.putInt(EXTRA_BABY_INDEX, babyIndex);
            argments.putInt(EXTRA_USER_INDEX, userIndex);
            AttendanceListFragment fragment = new AttendanceListFragment();
            fragment.setArguments(argments);
            return fragment;
        }

        // Returns 0 when there is neither a baby nor a user to sync, -1 otherwise.
        private int syncRecords() {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            // A nonzero babyIndex selects the baby endpoint. Otherwise a nonzero userIndex selects
            // the teacher endpoint. With both 0 nothing is fetched; for example babyIndex 5 gives
            // baby_attendance_by_date/5.
            String uri = params.babyIndex != 0 ? "baby_attendance_by_date/" + params.babyIndex :
                    (params.userIndex == 0 ? null : "teacher_attendance_by_date/" + params.userIndex);
            if (uri == null) {
                return 0;
            }
            uri += "?date=" + params.date;
            FutureTask<JSONArray> tack = TheAppLike.fetchJsonArray(getContext(), uri);
            // Running the FutureTask directly performs the request on the current thread, so the
            // get below returns without waiting.
            tack.run();
            try {
                JSONArray schools = tack.get();
                ContentValues values = new ContentValues();
                // The response is an array of objects, each holding a records array; all records
                // of all objects are stored.
                for (int i = 0; i < schools.length(); i++) {
                    JSONArray records = schools.getJSONObject(i).getJSONArray("records");
                    for (int j = 0; j < records.length(); j++) {
                        // One ContentValues object is reused for every record, so it is cleared
                        // before each conversion.
                        values.clear();
                        JSONObject object = records.getJSONObject(j);
                        // Stamps each record with the queried baby index; getLoadingProgress and
                        // the picker filter on that column. For a teacher query this stores 0.
                        object.put("baby_index", params.babyIndex);
                        BabyOnlineSQLiteOpenHelper.json2contentValue(object, values);
                        BabyOnlineSQLiteOpenHelper.fixCols(values, Attendence.class);
                        // Upsert keyed on the record's index: it updates the row with that index,
                        // and inserts only when no row matched.
                        int count = db.update("attendence", values,
                                Attendence.INDEX + "=?", new String[]{String.valueOf(object.getInt
                                        ("index"))});
                        if (count == 0) {
                            db.insert("attendence", null, values);
                        }
                    }
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        protected boolean hasLoadMore() {
            return true;
        }

        @Override
        protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
            super.onBindItem(holder, position);
            ItemViewHolder h = (ItemViewHolder) holder;
            // The column names match the aliases selected in getLoadingProgress; the base class is
            // expected to have positioned the cursor on this row.
            String csTime = cursor.getString(cursor.getColumnIndex("t"));
            int csDirect = cursor.getInt(cursor.getColumnIndex("direct"));
            String csSnapshot = cursor.getString(cursor.getColumnIndex("snapshot"));
            float temperature = cursor.getFloat(cursor.getColumnIndex("temperature"));
            // SQLite's getFloat returns 0 for NULL as well, so rows with no temperature and rows
            // with 0 both hide the line.
            if (temperature == 0) {
                h.temperatureView.setVisibility(View.GONE);
            } else {
                h.temperatureView.setVisibility(View.VISIBLE);
                h.temperatureView.setText("体温：" + temperature);
            }

            h.subtitleView.setText(csTime);
            // direct 0 means a punch into school; any other value shows the leaving text.
            h.titleView.setText(getString(csDirect == 0 ? R.string.in_school : R.string
                    .out_school));
            // Loads the snapshot URI. The loading drawable shows while it fetches, and the
            // no-photo drawable shows on failure or a null URI.
            com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(this).load(csSnapshot);
            request.placeholder(loadingPlaceholder);
            request.error(noPhotoPlaceholder);
            request.into(h.iconView);
        }

        @Override
        protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout
                    .one_day_attendance_item, parent, false));
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Placeholder text size is 16 dp in pixels; at density 3.0 it is 48.
            int defaultSize = (int) (16 * getResources().getDisplayMetrics().density);
            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
            builder.useFont(Typeface.SANS_SERIF);
            builder.fontSize(defaultSize);
            loadingPlaceholder = builder.endConfig().buildRect(getString(R.string.please_waiting),
                    Color.parseColor("#2196F3"));

            TextDrawable.IConfigBuilder builder2 = TextDrawable.builder().beginConfig();
            builder2.useFont(Typeface.SANS_SERIF);
            builder2.fontSize(defaultSize);
            noPhotoPlaceholder = builder2.endConfig().buildRect(getString(R.string
                    .no_photo), Color.parseColor("#2196F3"));

            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("key-nodejs-url", null);
            // Saved state wins over the arguments, so after recreation the page keeps the day it
            // last showed, not the day it was created with.
            if (savedInstanceState != null) {
                params = new QueryParams();
                params.babyIndex = savedInstanceState.getInt(EXTRA_BABY_INDEX, 0);
                params.userIndex = savedInstanceState.getInt(EXTRA_USER_INDEX, 0);
                params.date = savedInstanceState.getString(KEY_DATE);
            } else {
                params = new QueryParams();
                params.babyIndex = getArguments().getInt(EXTRA_BABY_INDEX, 0);
                params.userIndex = getArguments().getInt(EXTRA_USER_INDEX, 0);
                params.date = getArguments().getString(KEY_DATE);
            }
            // An empty date falls back to today. onDateChanged relies on params.date being
            // non-null.
            if (TextUtils.isEmpty(params.date)) {
                params.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Same keys as the arguments, so onCreate reads either bundle the same way.
            outState.putInt(EXTRA_BABY_INDEX, params.babyIndex);
            outState.putInt(EXTRA_USER_INDEX, params.userIndex);
            outState.putString(KEY_DATE, params.date);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Drops the base class's item decoration from this list.
            recyclerView.removeItemDecoration(decoration);
            recyclerView.setHasFixedSize(true);
        }

        @Override
        public void onDateChanged(String date) {
            // Skips a reload when the activity sends the day already shown, which happens for
            // every page on each change.
            if (params.date.equals(date)) {
                return;
            }

            params.date = date;
            // Clearing loaded first keeps setEmptyText from showing the empty message for the old
            // day while the new load runs.
            loaded = false;
            loadData();
        }

        /**
         * The text passed in is ignored; a fixed no-record message shows only once a load has
         * finished with zero rows.
         */
        @Override
        protected void setEmptyText(CharSequence text) {
            if (loaded && getItemCount() == 0) {
                emptyContainer.setVisibility(View.VISIBLE);
                TextView textView = ((TextView) emptyContainer.findViewById(android.R.id.empty));
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.this_day_has_no_punch_record);
            } else {
                emptyContainer.setVisibility(View.GONE);
            }

        }

        @Override
        protected void onPrepareLoad() {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Cursor cursor = db.query("attendence", new String[]{Attendence.INDEX}, "baby_index" +
                            "=?",
                    new String[]{String.valueOf(params.babyIndex)}, null, null, Attendence.INDEX +
                            " DESC", "20");
            if (cursor.getCount() == 30) {
                cursor.moveToLast();
                int lastIndex = cursor.getInt(cursor.getColumnIndex(Attendence.INDEX));
                String sql = String.format("DELETE FROM %s WHERE `%s` < '%s' AND `%s` = %d",
                        "attendence", Attendence.INDEX, lastIndex, "baby_index",
                        params.babyIndex);
                try {
                    db.execSQL(sql);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            cursor.close();
        }

        /**
         * Builds the day's query for the baby, or for the user when babyIndex is 0. It returns an
         * open cursor, or null when the day has no rows.
         */
        @Override
        protected Object getLoadingProgress() {
            String sql;
            if (params.babyIndex != 0) {
                // %% survives String.format as a single %, so SQLite receives strftime('%H:%M',
                // punchedtime); a time part of 08:05:33 yields t = 08:05.
                sql = String.format(
                        "SELECT strftime('%%H:%%M', %s) AS t,%s,%s,%s,%s," +
                                "%s FROM %s WHERE `baby_index` = %d AND date(%s) = ? " +
                                "ORDER by t DESC", "punchedtime", Attendence.INDEX,
                        "_id", "direct", "snapshot", "temperature", "attendence", params.babyIndex,
                        "punchedtime");
            } else {
                sql = String.format(
                        "SELECT strftime('%%H:%%M', %s) AS t,%s,%s,%s,%s," +
                                "%s FROM %s WHERE `user_index` = %d AND date(%s) = ? " +
                                "ORDER by t DESC", "punchedtime", Attendence.INDEX,
                        "_id", "direct", "snapshot", "temperature", "attendence",
                        params.userIndex, "punchedtime");
            }

            Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, new String[]{params.date});
            // An empty cursor is closed here and null is returned, so the caller never holds an
            // empty result open.
            if (cursor.moveToFirst()) {
                return cursor;
            } else {
                cursor.close();
                return null;
            }
        }

        @Override
        protected Object loadInBackground(Object[] args) {
            // The local rows are read again once the sync has stored the server's records.
            syncRecords();
            return getLoadingProgress();
        }
    }


    /**
     * Statistics page for one day. It fetches arrival and leaving counts from the server, shows
     * them in four text fields, and opens a detail screen for one category when tapped.
     */
    public static class AttendanceStatFragment extends Fragment implements DateChangeListener {
        /**
         * The pending fetch. A new loadStats cancels the previous one before starting another.
         */
        private FutureTask<JSONObject> loadTask;
        /**
         * Last complete response. It is set only after all four counts are shown, and
         * openStatDetail does nothing while it is null.
         */
        private JSONObject stats;

        public static final String KEY_DATE = "key-date";
        private String date;
        private StatBinding binding;

        public static AttendanceStatFragment newInstance(String date) {
            Bundle argments = new Bundle();
            argments.putString(KEY_DATE, date);
            AttendanceStatFragment fragment = new AttendanceStatFragment();
            fragment.setArguments(argments);
            return fragment;
        }

        public void onArrived(View view) {
            openStatDetail(view, 0);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            int defaultSize = (int) (16 * getResources().getDisplayMetrics().density);
            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
            builder.useFont(Typeface.SANS_SERIF);
            builder.fontSize(defaultSize);
            builder.endConfig().buildRect(getString(R.string.please_waiting),
                    Color.parseColor("#2196F3"));

            TextDrawable.IConfigBuilder builder2 = TextDrawable.builder().beginConfig();
            builder2.useFont(Typeface.SANS_SERIF);
            builder2.fontSize(defaultSize);
            builder2.endConfig().buildRect(getString(R
                    .string.no_photo), Color.parseColor("#2196F3"));

            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("key-nodejs-url", null);
            // Saved state takes precedence over the arguments; an empty value falls back to today.
            if (savedInstanceState != null) {
                date = savedInstanceState.getString(KEY_DATE);
            } else {
                date = getArguments().getString(KEY_DATE);
            }
            if (TextUtils.isEmpty(date)) {
                date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            binding = DataBindingUtil.inflate(inflater, R.layout.attendance_stat, container, false);
            return binding.getRoot();
        }

        /**
         * Category codes sent as type: 0 arrived, 1 not arrived, 2 left, 3 not left.
         */
        public void onLeft(View view) {
            openStatDetail(view, 2);
        }

        public void onNotArrived(View view) {
            openStatDetail(view, 1);
        }

        public void onNotLeft(View view) {
            openStatDetail(view, 3);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(KEY_DATE, date);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Loads only once the binding exists, because loadStats writes to the bound views.
            loadStats();
        }

        @Override
        public void onDateChanged(String date) {
            // Reloads only on a real change; the activity notifies every page on each date change.
            if (!this.date.equals(date)) {
                this.date = date;
                loadStats();
            }
        }

        protected void openStatDetail(View view, int status) {
            if (stats == null) {
                return;
            }
            // Builds a scene transition from the tapped view under the name decorView. The whole
            // response goes to the detail screen as a JSON string, together with the category
            // code.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, "decorView");
            Intent intent = new Intent(getActivity(), AttendanceStatActivity.class);
            intent.putExtra("jsonStr", stats.toString());
            intent.putExtra("type", status);
            ContextCompat.startActivity(getActivity(), intent, options.toBundle());
        }

        /**
         * Must run after onCreateView, because it clears the bound texts immediately.
         */
        protected void loadStats() {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = TheAppLike.fetchJsonObject(this.getContext(),
                    "attendance_stat" + "?date=" + date);
            // AsyncTask.execute uses the serial executor, so this fetch finishes before the
            // waiting runnable below starts.
            AsyncTask.execute(loadTask);
            // Blanks the old counts, so the previous day's numbers are not shown while the new day
            // loads.
            binding.arrivedStatText.setText(null);
            binding.notArrivedStatText.setText(null);
            binding.leftStatText.setText(null);
            binding.notLeftStatText.setText(null);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocks the background thread until the fetch completes. Cancellation by
                        // a newer loadStats surfaces as CancellationException and leaves the
                        // screen for that newer call.
                        final JSONObject response = loadTask.get();
                        // The response is applied on the main thread, through the root view's
                        // message queue.
                        binding.getRoot().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // In type-four setup only baby counts are shown; otherwise
                                    // teachers and babies are shown together.
                                    boolean isTypeFour = TheAppLike.isTypeFour(getContext());

                                    // A missing array counts as empty; for example an absent
                                    // arrivedTeachers with 12 arrivedBabies shows 0 teachers and
                                    // 12 babies.
                                    JSONArray arrivedTeachers = response.optJSONArray
                                            ("arrivedTeachers");
                                    if (arrivedTeachers == null) {
                                        arrivedTeachers = new JSONArray();
                                    }

                                    JSONArray arrivedBabies = response.optJSONArray
                                            ("arrivedBabies");
                                    if (arrivedBabies == null) {
                                        arrivedBabies = new JSONArray();
                                    }
                                    if (!isTypeFour){
                                        binding.arrivedStatText.setText(getString(R.string
                                                .teachers_d_babies_d, arrivedTeachers.length
                                                (), arrivedBabies.length()));
                                    }else {
                                        binding.arrivedStatText.setText(getString(R.string
                                                .babies_d, arrivedBabies.length()));
                                    }

                                    JSONArray leftTeachers = response.optJSONArray("leftTeachers");
                                    if (leftTeachers == null) {
                                        leftTeachers = new JSONArray();
                                    }
                                    JSONArray leftBabies = response.optJSONArray("leftBabies");
                                    if (leftBabies == null) {
                                        leftBabies = new JSONArray();
                                    }
                                    if (!isTypeFour){
                                        binding.leftStatText.setText(getString(R
                                                .string.teachers_d_babies_d, leftTeachers
                                                .length(), leftBabies.length()));
                                    }else {
                                        binding.leftStatText.setText(getString(R
                                                .string.babies_d, leftBabies
                                                .length()));
                                    }

                                    JSONArray notArrivedTeachers = response.optJSONArray
                                            ("notArrivedTeachers");
                                    if (notArrivedTeachers == null) {
                                        notArrivedTeachers = new JSONArray();
                                    }
                                    JSONArray notArrivedBabies = response.optJSONArray
                                            ("notArrivedBabies");
                                    if (notArrivedBabies == null) {
                                        notArrivedBabies = new JSONArray();
                                    }

                                    if (!isTypeFour){
                                        binding.notArrivedStatText.setText(getString(R.string
                                                        .teachers_d_babies_d, notArrivedTeachers
                                                        .length(),
                                                notArrivedBabies.length()));
                                    }else {
                                        binding.notArrivedStatText.setText(getString(R.string
                                                        .babies_d, notArrivedBabies
                                                        .length()));
                                    }

                                    JSONArray notLeftTeachers = response.optJSONArray
                                            ("notLeftTeachers");
                                    if (notLeftTeachers == null) {
                                        notLeftTeachers = new JSONArray();
                                    }
                                    JSONArray notLeftBabies = response.optJSONArray("notLeftBabies");
                                    if (notLeftBabies == null) {
                                        notLeftBabies = new JSONArray();
                                    }

                                    if (!isTypeFour){
                                        binding.notLeftStatText.setText(getString(R.string
                                                        .teachers_d_babies_d, notLeftTeachers
                                                        .length(), notLeftBabies.length
                                                        ()));
                                    }else {
                                        binding.notLeftStatText.setText(getString(R.string
                                                        .babies_d, notLeftBabies.length
                                                        ()));
                                    }

                                    // Saved only after all four fields are filled. A JSON error
                                    // earlier leaves stats unchanged, and the error is printed.
                                    stats = response;
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        });
                    } catch (CancellationException err) {
                        err.printStackTrace();
                    } catch (InterruptedException err) {
                        err.printStackTrace();
                    } catch (ExecutionException err2) {
                        err2.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Filter for the list page. A babyIndex or userIndex of 0 means that index is not set.
     */
    public static class QueryParams implements Serializable {
        public String date;
        public int babyIndex = 0;
        public int userIndex = 0;
    }
}
