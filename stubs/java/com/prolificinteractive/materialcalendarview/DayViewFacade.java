// Stand-in for com.prolificinteractive.materialcalendarview.DayViewFacade (material-calendarview,
// not served): collects the spans that decorators put on a day's label.
package com.prolificinteractive.materialcalendarview;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {

    final List<Object> spans = new ArrayList<>();

    DayViewFacade() {
    }

    /** Adds a span that covers the whole day label. */
    public void addSpan(Object span) {
        if (span != null) {
            spans.add(span);
        }
    }
}
