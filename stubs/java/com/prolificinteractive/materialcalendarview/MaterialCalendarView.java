// Stand-in for com.prolificinteractive.materialcalendarview.MaterialCalendarView
// (material-calendarview, not served): a month grid with previous/next month buttons; a tap
// selects a day, and every added DayViewDecorator styles the days it chooses.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MaterialCalendarView extends LinearLayout {

    /**
     * Selection is always this fixed colour filling the whole cell in this stub, unlike the
     * library, which draws a selection circle whose colour setSelectionColor can change.
     */
    private static final int SELECTED_COLOR = Color.parseColor("#4A90D9");

    private final List<DayViewDecorator> decorators = new CopyOnWriteArrayList<>();
    private final TextView title;
    private final TextView[] cells = new TextView[6 * 7];
    private final Calendar shownMonth = Calendar.getInstance();
    private CalendarDay selectedDate;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(v -> showMonth(-1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> showMonth(1));
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header);

        LinearLayout weekdays = row(context);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView name = cell(context);
            name.setText(names[Calendar.SUNDAY + i]);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekdays);

        for (int r = 0; r < 6; r++) {
            LinearLayout week = row(context);
            for (int c = 0; c < 7; c++) {
                TextView day = cell(context);
                day.setOnClickListener(this::onDayClicked);
                cells[r * 7 + c] = day;
                week.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(week);
        }
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);
        refresh();
    }

    private static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private static TextView cell(Context context) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        return cell;
    }

    /** The day the user (or setSelectedDate) picked, or null when none is. */
    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    /** Selects the day of the calendar and shows its month. */
    public void setSelectedDate(Calendar calendar) {
        selectedDate = CalendarDay.from(calendar);
        if (selectedDate != null) {
            shownMonth.clear();
            shownMonth.set(selectedDate.year, selectedDate.month, 1);
        }
        refresh();
    }

    /** May be called from any thread; the days are redrawn on the view's thread. */
    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        post(this::refresh);
    }

    private void showMonth(int delta) {
        shownMonth.add(Calendar.MONTH, delta);
        refresh();
    }

    private void onDayClicked(View view) {
        CalendarDay day = (CalendarDay) view.getTag();
        if (day != null) {
            selectedDate = day;
            refresh();
        }
    }

    private void refresh() {
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shownMonth.getTime()));
        Calendar day = (Calendar) shownMonth.clone();
        // The grid always starts on a Sunday in this stub, unlike the library, which lets the
        // first day of the week be set.
        day.add(Calendar.DAY_OF_MONTH, -(day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        int month = shownMonth.get(Calendar.MONTH);
        for (TextView cell : cells) {
            CalendarDay calendarDay = CalendarDay.from(day);
            boolean inMonth = day.get(Calendar.MONTH) == month;
            cell.setTag(inMonth ? calendarDay : null);
            if (!inMonth) {
                cell.setText(null);
                cell.setBackgroundColor(Color.TRANSPARENT);
            } else {
                cell.setText(label(calendarDay, day.get(Calendar.DAY_OF_MONTH)));
                boolean selected = calendarDay.equals(selectedDate);
                cell.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private CharSequence label(CalendarDay calendarDay, int dayOfMonth) {
        SpannableString text = new SpannableString(String.valueOf(dayOfMonth));
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(calendarDay)) {
                DayViewFacade facade = new DayViewFacade();
                // In this stub decorate runs again for every matching day on every redraw, unlike
                // the library, which calls it once per decorator and applies that result to each
                // day the decorator chooses.
                decorator.decorate(facade);
                for (Object span : facade.spans) {
                    text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return text;
    }
}
