/*
 * Gives every calendar day that is not in the competition set the drawable passed in, making it
 * the counterpart of GameDecorator.
 */
package com.quaverio.calendar;

import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.HashSet;

public class DefaultDecorator implements DayViewDecorator {

    private HashSet<CalendarDay> dates;
    private Drawable defaultDrawable;

    public DefaultDecorator(HashSet<CalendarDay> dates, Drawable default_bg) {
        this.dates = dates;
        this.defaultDrawable = default_bg;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {

        String mon = (day.getMonth() + 1) + "";
        String day_s = day.getDay() + "";

        if (mon.length() == 1) {
            mon = "0" + mon;
        }
        if (day_s.length() == 1) {
            day_s = "0" + day_s;
        }

        // The key is rebuilt with getMonth() + 1 as the month, the form DataListToSet stores, so a
        // day with getMonth() 2 and day 5 in 2017 matches the entry added for "2017-3-5"; parseInt
        // undoes the padding.
        return !dates.contains(CalendarDay.from(day.getYear(), Integer.parseInt(mon), Integer.parseInt(day_s)));
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(defaultDrawable);
    }
}
