/*
 * Paints a day background on a MaterialCalendarView. The calendar asks shouldDecorate about each
 * day, then calls decorate once with a facade that covers every day that matched, and the given
 * drawable becomes their selection background.
 */
package com.quaverio.calendar;

import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.HashSet;

/**
 * Applies the today drawable to the days in its set, which holds only today's CalendarDay as the
 * calendar gives it (zero-based month), so days are looked up as they are.
 */
public class TodayDecorator implements DayViewDecorator {

    private HashSet<CalendarDay> dates;
    private Drawable todayDrawable;

    public TodayDecorator(HashSet<CalendarDay> dates, Drawable today_bg) {
        this.dates = dates;
        this.todayDrawable = today_bg;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Relies on CalendarDay equality, and an empty set decorates no day.
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(todayDrawable);
    }
}
