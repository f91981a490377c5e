/*
 * Robolectric tests of the competition calendar screen that JavaScript opens through the
 * AndroidCalendarManager module. Each test opens the screen, then checks the header labels, the
 * rows in ll_game, and the colours of day cells found by walking the view tree. Competitions come
 * from the "competitionCalendar" entries in BackendServer.data, whose monthOffset and dayOffset
 * fields are relative to today.
 */
package com.quaverio.calendar;

import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.quaverio.Js;
import com.quaverio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.Callable;

import backend.BackendServer;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /**
     * The screen under test, set by show() and read by every helper below.
     */
    private CalendarActivity calendar;

    private void open() throws Exception {
        Js.start();
        show();
    }

    /** JS opens the calendar; waits until the competitions have loaded and the calendar is set up. */
    private void show() throws Exception {
        Js.call("AndroidCalendarManager", "showCanlendar");
        calendar = Js.openStarted();
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The month label having text marks a finished load;
                // failedLoadShowsTheFailureToast shows that it stays empty when loading fails.
                return ((TextView) calendar.findViewById(R.id.tv_month)).length() > 0;
            }
        });
    }

    /** The day in this month that the data file's competitions "dayOffset" days after today fall on. */
    private static CalendarDay thisMonth(int dayOffset) {
        Calendar today = Calendar.getInstance();
        int length = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Wraps within the current month: on the 30th of a 31-day month, offset 10 gives (29 + 10)
        // % 31 + 1 = 9. The sum today - 1 + offset must not be negative, which holds for the 5 -
        // today offset used below, since that sum is always 4.
        return CalendarDay.from(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                (today.get(Calendar.DAY_OF_MONTH) - 1 + dayOffset) % length + 1);
    }

    /** The calendar's cell for the day, on the month page that shows it. */
    private View cell(CalendarDay date) throws Exception {
        return cell(calendar.findViewById(R.id.calendarView), date);
    }

    private static View cell(View view, CalendarDay date) throws Exception {
        // Matches the day cell type by its simple class name and reads its date through
        // reflection; isShown excludes cells on month pages that are built but off screen.
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown()) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            // A day cell that does not match returns null, and the loop goes on to its siblings.
            return date.equals(getDate.invoke(view)) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cell(((ViewGroup) view).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void pick(CalendarDay date) throws Exception {
        // The date must be on the month page being shown, or cell returns null and this throws.
        cell(date).performClick();
        Js.idle();
    }

    /** The colour the day's selection drawable shows in its current state. */
    private int colour(CalendarDay date) throws Exception {
        // The background drawable changes with the cell's state; getCurrent gives the
        // GradientDrawable for the current state, and its default colour is what the tests
        // compare.
        return ((GradientDrawable) cell(date).getBackground().getCurrent()).getColor().getDefaultColor();
    }

    private String games() {
        LinearLayout list = (LinearLayout) calendar.findViewById(R.id.ll_game);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child of ll_game is read as a TextView and gives one line ending in a newline.
            rows.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return rows.toString();
    }

    private String text(int id) {
        return ((TextView) calendar.findViewById(id)).getText().toString();
    }

    @Test
    public void openingListsTodaysCompetitions() throws Exception {
        open();
        Calendar today = Calendar.getInstance();
        // The month label is one-based: Calendar.MONTH 2 gives "3月".
        assertEquals((today.get(Calendar.MONTH) + 1) + "月", text(R.id.tv_month));
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "", text(R.id.tv_day));
        assertEquals(today.get(Calendar.YEAR) + "", text(R.id.tv_years));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one into this
        // Sunday-first array.
        assertEquals(new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"}
                [today.get(Calendar.DAY_OF_WEEK) - 1], text(R.id.tv_week));
        // The two competitions the data puts on today, each written as name, three spaces, then
        // venue.
        assertEquals("城市卡丁车公开赛   上海国际赛车场\n青少年方程式体验赛   上海国际赛车场\n", games());
    }

    @Test
    public void pickingADayListsItsCompetitionsOrTheNoCompetitionLine() throws Exception {
        open();
        // The next day has no competition, so only the empty-day line shows, and the day label
        // follows the pick.
        pick(thisMonth(1));
        assertEquals("今天没有赛事信息～\n", games());
        assertEquals(thisMonth(1).getDay() + "", text(R.id.tv_day));

        pick(thisMonth(10));
        assertEquals("房车耐力赛 第二站   珠海国际赛车场\n", games());
    }

    @Test
    public void decoratorsMarkCompetitionDaysTheOtherDaysAndToday() throws Exception {
        open();
        CalendarDay today = thisMonth(0);
        assertEquals(0xFFE65100, colour(today));
        assertEquals(0xFFFFCDD2, colour(thisMonth(10)));
        assertEquals(0x00000000, colour(thisMonth(1)));
        // Picking changes a cell's drawable state, so the same days now report their selected
        // colours.
        pick(thisMonth(1));
        assertEquals(0xFF616161, colour(thisMonth(1)));
        pick(thisMonth(10));
        assertEquals(0xFFC62828, colour(thisMonth(10)));

        // the competition in the next month, on today's day of month moved by 5 within that month
        ((MaterialCalendarView) calendar.findViewById(R.id.calendarView)).goToNext();
        Js.idle();
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        int length = next.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Today's day of month is clamped to the next month's length, moved five days on and
        // wrapped: on the 31st with a 28-day next month, min(30, 27) = 27 and (27 + 5) % 28 + 1 =
        // 5, so the 5th.
        int day = (Math.min(today.getDay() - 1, length - 1) + 5) % length + 1;
        CalendarDay competition = CalendarDay.from(next.get(Calendar.YEAR), next.get(Calendar.MONTH), day);
        assertEquals(0xFFFFCDD2, colour(competition));
        // The day after the competition, wrapped the same way so that the 28th is followed by the
        // 1st, must stay plain.
        assertEquals(0x00000000, colour(CalendarDay.from(next.get(Calendar.YEAR), next.get(Calendar.MONTH), day % length + 1)));
    }

    @Test
    public void monthTabsPageTheCalendarAndTodayComesBack() throws Exception {
        open();
        MaterialCalendarView calendarView = (MaterialCalendarView) calendar.findViewById(R.id.calendarView);
        TabLayout tabs = (TabLayout) calendar.findViewById(R.id.tab_title);
        // tab 0 starts selected in TabLayout whatever month the calendar shows: a tap on it reselects
        tabs.getTabAt(0).select();
        Js.idle();
        // Tab 0 stands for January, so the calendar pages to the 1st of January of this year.
        assertEquals(CalendarDay.from(thisMonth(0).getYear(), 0, 1), calendarView.getCurrentDate());
        // another month than today's, and not January
        int month = Calendar.getInstance().get(Calendar.MONTH) % 11 + 1;
        tabs.getTabAt(month).select();
        Js.idle();
        assertEquals(month, calendarView.getCurrentDate().getMonth());
        assertEquals((month + 1) + "月", text(R.id.tv_month));

        // A selection away from today makes the today button bring both the page and the selection
        // back.
        pick(CalendarDay.from(calendarView.getCurrentDate().getYear(), month, 1));
        calendar.findViewById(R.id.tv_today).performClick();
        Js.idle();
        assertEquals(thisMonth(0).getMonth(), calendarView.getCurrentDate().getMonth());
        assertEquals(thisMonth(0), calendarView.getSelectedDate());
        assertEquals("城市卡丁车公开赛   上海国际赛车场\n青少年方程式体验赛   上海国际赛车场\n", games());

        // Selecting the same tab again after returning to today must page away once more.
        tabs.getTabAt(month).select();
        Js.idle();
        assertEquals(month, calendarView.getCurrentDate().getMonth());
    }

    @Test
    public void jsOpensTheCalendarWhileNoScreenIsCurrent() throws Exception {
        Js.start();
        // With no current activity in the React context, the screen must still open and load.
        Js.host().getCurrentReactContext().setCurrentActivity(null);
        show();
        assertEquals("城市卡丁车公开赛   上海国际赛车场\n青少年方程式体验赛   上海国际赛车场\n", games());
    }

    @Test
    public void noCompetitionDatesShowTheNoCompetitionLineOnce() throws Exception {
        Js.start();
        // JsonObject.add replaces the existing competitionCalendar array, so no competitions are
        // served.
        BackendServer.data.add("competitionCalendar", new JsonArray());
        show();
        assertEquals("今天没有赛事信息～\n", games());
        pick(thisMonth(1));
        // Another empty day still shows the line exactly once.
        assertEquals("今天没有赛事信息～\n", games());
    }

    @Test
    public void unpaddedServerDatesListTheirCompetitions() throws Exception {
        Js.start();
        // this month's competitions on day 5, and the server writes "2017-3-5" for "2017-03-05"
        int offset = 5 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        for (JsonElement competition : BackendServer.data.getAsJsonArray("competitionCalendar")) {
            if (competition.getAsJsonObject().get("monthOffset").getAsInt() == 0) {
                competition.getAsJsonObject().addProperty("dayOffset", offset);
            }
        }
        // OkHttpClientProvider keeps its client in a private static field named client; reflection
        // swaps in a copy with one more interceptor, and the original goes back afterwards.
        Field client = OkHttpClientProvider.class.getDeclaredField("client");
        client.setAccessible(true);
        OkHttpClient shared = OkHttpClientProvider.getOkHttpClient();
        client.set(null, shared.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                // Every "-0" followed by a digit loses its zero, so "-03-05" becomes "-3-5". The
                // body can be read only once, so a new body with the same content type replaces
                // it.
                String body = response.body().string().replaceAll("-0(\\d)", "-$1");
                return response.newBuilder().body(ResponseBody.create(response.body().contentType(), body)).build();
            }
        }).build());
        // The swapped client is only needed while show() loads; finally restores the original even
        // if loading fails, so later tests use the unmodified client.
        try {
            show();
        } finally {
            client.set(null, shared);
        }
        // With today the 12th, offset is -7 and thisMonth(-7) computes (11 - 7) % length + 1 = 5,
        // which is the same for any today.
        pick(thisMonth(offset));
        assertEquals("城市卡丁车公开赛   上海国际赛车场\n青少年方程式体验赛   上海国际赛车场\n房车耐力赛 第二站   珠海国际赛车场\n", games());
    }

    @Test
    public void failedLoadShowsTheFailureToast() throws Exception {
        Js.start();
        // the network is down: the proxy port has nothing listening
        String port = System.getProperty("http.proxyPort");
        // Port 0 asks for any free port, and closing the socket at once leaves nothing listening
        // on it.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // The HTTP proxy port now points at that dead port, so new connections fail.
        System.setProperty("http.proxyPort", socket.getLocalPort() + "");
        // Pooled connections would skip the new proxy setting, so they are dropped first.
        OkHttpClientProvider.getOkHttpClient().connectionPool().evictAll();
        try {
            Js.call("AndroidCalendarManager", "showCanlendar");
            final CalendarActivity failed = Js.openStarted();
            Js.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "获取数据失败。。。。".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // the month tabs and the today button wait for the data
            ((TabLayout) failed.findViewById(R.id.tab_title)).getTabAt(3).select();
            failed.findViewById(R.id.tv_today).performClick();
            Js.idle();
            assertEquals(0, ((TextView) failed.findViewById(R.id.tv_month)).length());
        } finally {
            // The original proxy port is restored even if the test fails, so later tests reach the
            // backend.
            System.setProperty("http.proxyPort", port);
        }
    }
}
