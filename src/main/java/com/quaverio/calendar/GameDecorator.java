/*
 * Marks the days in the competition set with the event drawable as their selection background; the
 * set is the same instance CalendarActivity keeps as game_map.
 */
package com.quaverio.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.HashSet;

public class GameDecorator implements DayViewDecorator {
    private Context context;
    private HashSet<CalendarDay> dates;

    private Drawable EVENT;


    public GameDecorator(HashSet<CalendarDay> dates, Drawable TodayDrawable ,Drawable eventDrawable) {
        this.dates = dates;
        this.EVENT = eventDrawable;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        String mon = (day.getMonth() + 1) + "";
        String day_s = day.getDay() + "";

        if(mon.length() == 1){
            mon = "0"+ mon;
        }
        if(day_s.length() == 1){
            day_s = "0"+ day_s;
        }
        // Builds the same key as DefaultDecorator, with getMonth() + 1 as the month, and returns
        // the opposite answer, so each day is decorated by exactly one of the two.
        return dates.contains(CalendarDay.from(day.getYear(), Integer.parseInt(mon), Integer.parseInt(day_s)));

    }

    @Override
    public void decorate(DayViewFacade view) {

        view.setSelectionDrawable(EVENT);

    }
}
