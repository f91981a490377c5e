/*
 * Shows a month calendar of competition days: dates from the server pick which days get the event
 * background, and choosing a day lists that day's competitions by name and location below the
 * calendar. onCreate loads the drawables, starts the download and finds the views. The download
 * callback normalizes the dates into game_map and posts setCalenda to the main thread, which
 * registers the calendar listeners, selects today and adds the decorators. After that, date taps,
 * the today button and month changes refresh the header through setTextView, taps and the today
 * button also refresh the list through setGameItme, and the twelve month tabs and month changes
 * keep each other in step.
 */
package com.quaverio.calendar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.gson.Gson;
import com.quaverio.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 游戏日历

public class CalendarActivity extends AppCompatActivity implements OnDateSelectedListener, OnMonthChangedListener, View.OnClickListener, TabLayout.OnTabSelectedListener {

    private MaterialCalendarView calendarView;
    private GameDecorator decorator;
    /**
     * Holds only the date selected when setCalenda ran, for the today decorator.
     */
    private HashSet<CalendarDay> todayDataMap;
    private OnDateSelectedListener listener;
    private String day;
    private String mon;
    /**
     * Days that have competitions, keyed with the server's month number as the month argument; the
     * decorators keep this same set by reference, so changing it changes what they mark.
     */
    private HashSet<CalendarDay> game_map;
    /**
     * Parallel to competitionsList: entry i is the date whose competitions are entry i there, and
     * DataListToSet rewrites each entry to zero-padded yyyy-MM-dd.
     */
    private List competitionDateList;//日期时间集合
    private List competitionsList;//当前日期时间中对应的比赛详细信息
    private List<String> itemList;
    private List listitem;
    private LinearLayout ll_game;
    private TextView tv_nogame;
    private LayoutInflater inflater;
    private ImageView iv_back;
    private ScrollView scrollView;
    private TextView tv_today;
    /**
     * Set by setCalenda; it stays null until data has arrived, and the tab and today handlers
     * return early while it is null.
     */
    private CalendarDay tady_date;
    private Drawable today_bg;
    private Drawable point_selector;
    private Drawable event_bg;
    private TextView tv_month;
    private TextView tv_day;
    private TextView tv_week;
    private TextView tv_years;
    private TabLayout tabLayout;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // From Lollipop the layout extends under a black status bar; on KitKat the
        // translucent-status flag is set on the window attributes instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //两个参数分别表示活动布局将显示在状态栏上，布局会被状态栏覆盖
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            //设置状态栏颜色为黑色
            getWindow().setStatusBarColor(Color.BLACK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // The drawables are loaded here because setCalenda later hands them to the decorators.
        gson = new Gson();
        game_map = new HashSet<>();
        today_bg = getResources().getDrawable(R.drawable.today_selector);
        point_selector = getResources().getDrawable(R.drawable.point_selectors);
        event_bg = getResources().getDrawable(R.drawable.game_selector);
        // The download starts first, but its result reaches setCalenda through runOnUiThread,
        // which cannot run until onCreate returns, so initialize has already found the views by
        // then.
        initData();
        initialize();
    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = "http://www.racecalendar.example:80/rest/api/calendar/competitionCalendar/getAllCompetitionCalendars.jhtml";
                OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();
                Request request = new Request.Builder()
                        .url(path)
                        .build();
                Call call = okHttpClient.newCall(request);
                // enqueue runs the request on OkHttp's own threads, so both callbacks run off the
                // main thread and post their UI work with runOnUiThread.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CalendarActivity.this, "获取数据失败。。。。", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a 200 reply is read; Gson parses the body into GameDataBean and its
                        // two lists replace the fields.
                        if(response.code() == 200){
                            String in_datas = response.body().string();
                            GameDataBean dataBean = gson.fromJson(in_datas, GameDataBean.class);
                            competitionDateList = dataBean.getCompetitionDateList();
                            competitionsList = dataBean.getCompetitionsList();

                            Log.e("competitionDateList", "" + competitionsList.toString());
                            DataListToSet();
                        }
                        response.close();
                    }
                });
            }
        }).start();
        // Created before any callback can post setCalenda, since setGameItme clears it on its
        // first run.
        listitem = new ArrayList();
    }

    /**
     * 将List<String> 转为Set
     */
    private void DataListToSet() {
        // Cleared rather than replaced, because decorators keep a reference to this same set.
        if(game_map.size()!=0){
            game_map.clear();
        }
        if (competitionDateList.size() != 0) {
            for (int i = 0; i < competitionDateList.size(); i++) {
                String in_datas = (String) competitionDateList.get(i);
                // Each entry must be year, month and day joined by '-': "2017-3-5" splits to
                // ["2017","3","5"], is stored back as "2017-03-05" and adds CalendarDay.from(2017,
                // 3, 5) to game_map.
                String[] mDate = in_datas.split("-");
                if (mDate[1].length() == 1) {
                    mon = "0" + mDate[1];
                } else {
                    mon = mDate[1];
                }
                if (mDate[2].length() == 1) {
                    day = "0" + mDate[2];
                } else {
                    day = mDate[2];
                }
                // Kept zero-padded, the form that setGameItme compares with.
                competitionDateList.set(i, mDate[0] + "-" + mon + "-" + day);
                // parseInt drops the padding again, so the key holds the plain month number that
                // both decorators rebuild from getMonth() + 1.
                game_map.add(CalendarDay.from(Integer.parseInt(mDate[0]), Integer.parseInt(mon), Integer.parseInt(day)));
            }
            // Both branches post setCalenda, so an empty date list still sets up the calendar,
            // only without decorators.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCalenda();
                }
            });
        } else {
            Log.e("competitionDateList", "competitionDateList===null");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCalenda();
                }
            });
        }
    }

    /**
     * Tab positions 0 to 11 run from January to December, the same count from 0 as
     * CalendarDay.getMonth(), which the tab code uses as the tab index.
     */
    private void initialize() {
        tabLayout = (TabLayout) findViewById(R.id.tab_title);
        tabLayout.addTab(tabLayout.newTab().setText("一月"));
        tabLayout.addTab(tabLayout.newTab().setText("二月"));
        tabLayout.addTab(tabLayout.newTab().setText("三月"));
        tabLayout.addTab(tabLayout.newTab().setText("四月"));
        tabLayout.addTab(tabLayout.newTab().setText("五月"));
        tabLayout.addTab(tabLayout.newTab().setText("六月"));
        tabLayout.addTab(tabLayout.newTab().setText("七月"));
        tabLayout.addTab(tabLayout.newTab().setText("八月"));
        tabLayout.addTab(tabLayout.newTab().setText("九月"));
        tabLayout.addTab(tabLayout.newTab().setText("十月"));
        tabLayout.addTab(tabLayout.newTab().setText("十一月"));
        tabLayout.addTab(tabLayout.newTab().setText("十二月"));
        tabLayout.addOnTabSelectedListener(this);
        calendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        ll_game = (LinearLayout) findViewById(R.id.ll_game);

        iv_back.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.sv);
        tv_today = (TextView) findViewById(R.id.tv_today);
        tv_today.setOnClickListener(this);
        tv_month = (TextView) findViewById(R.id.tv_month);
        tv_day = (TextView) findViewById(R.id.tv_day);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_years = (TextView) findViewById(R.id.tv_years);
        inflater = LayoutInflater.from(CalendarActivity.this);
    }

    /**
     * Runs on the main thread once the data is parsed, and it is the only place that registers the
     * calendar listeners, so date and month callbacks start only after data arrives.
     */
    private void setCalenda() {
        calendarView.setOnMonthChangedListener(this);
        calendarView.setOnDateChangedListener(this);
        calendarView.setTopbarVisible(false);
        // The current date is selected and read back as tady_date, which then serves as the today
        // marker, the starting tab and the first day listed.
        calendarView.setSelectedDate(new Date());
        calendarView.state().edit()
                .setMinimumDate(CalendarDay.from(2016, 0, 1))
                .setMaximumDate(CalendarDay.from(2050, 12, 31))
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .commit();
        tady_date = calendarView.getSelectedDate();
        todayDataMap = new HashSet();
        todayDataMap.add(tady_date);
        tabLayout.setScrollPosition(tady_date.getMonth(), 0, true);
        setTextView(tady_date);
        setGameItme(tady_date);

        // Decorators are added only when some date was parsed: GameDecorator takes game_map days,
        // DefaultDecorator every other day, and TodayDecorator gets the one-day today set.
        if (game_map.size() != 0) {
            decorator = new GameDecorator(game_map, today_bg, event_bg);
            calendarView.addDecorator(decorator);
            DefaultDecorator decorator_df = new DefaultDecorator(game_map, point_selector);
            calendarView.addDecorator(decorator_df);
            TodayDecorator decorator_today = new TodayDecorator(todayDataMap, today_bg);
            calendarView.addDecorator(decorator_today);
            calendarView.invalidateDecorators();
        }
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        setTextView(date);
        setGameItme(date);
    }

    /**
     * Fills ll_game with one line per competition on the given date, or with a placeholder message
     * when no date matches.
     */
    private void setGameItme(CalendarDay date) {
        listitem.clear();
        ll_game.removeAllViews();
        // The inflated item becomes the first child and carries the placeholder, which is all that
        // shows when competitionDateList is empty.
        inflater.inflate(R.layout.game_list_item, ll_game);
        ((TextView) ll_game.getChildAt(0)).setText("今天没有赛事信息～");
        String current_day = getStringDate(date);

        // Dates are compared as strings: DataListToSet has zero-padded them to the "yyyy-MM-dd"
        // form that getStringDate builds.
        for (int i = 0; i < competitionDateList.size(); i++) {
            if (current_day.equals((String) competitionDateList.get(i))) {
                // competitionsList is parallel to competitionDateList, so index i holds that
                // date's competitions.
                List gameInfoList = (List) competitionsList.get(i);
                for (int j = 0; j < gameInfoList.size(); j++) {
                    // Gson reads untyped list elements as generic maps, so each is written back to
                    // JSON and read again as GameInfoBean.
                    String s = gson.toJson(gameInfoList.get(j));
                    GameInfoBean gameInfoBean = gson.fromJson(s, GameInfoBean.class);
                    listitem.add(gameInfoBean.getName() + "   " + gameInfoBean.getLocation());
                }
                Log.e("listitem", "addTextViews-----");
                addTextViews(listitem);
                break;
            } else {
                // Each non-matching date before a match rebuilds the placeholder; looking for
                // "2017-03-05" in ["2017-03-04","2017-03-05"] shows it at i=0, then the match at
                // i=1 replaces it and the loop stops.
                TextView textView = new TextView(this);
                textView.setGravity(Gravity.CENTER);
                textView.setText("今天没有赛事信息～");
                ll_game.removeAllViews();
                ll_game.addView(textView);
            }
        }
    }

    /**
     * Replaces ll_game's children with one inflated game_list_item per entry, in list order.
     */
    private void addTextViews(List list) {
        ll_game.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            // 加载单个比赛条目的布局
            View mView = inflater.inflate(R.layout.game_list_item, null);
            TextView textView = (TextView) mView.findViewById(R.id.text_view);
            textView.setText(list.get(i) + "");
            ll_game.addView(mView);
        }
    }

    /**
     * Builds the same zero-padded key DataListToSet stores: getMonth() 2 and day 5 in 2017 give
     * "2017-03-05".
     */
    private String getStringDate(CalendarDay date) {
        String s_mon = (date.getMonth() + 1) + "";
        String s_day = date.getDay() + "";
        if (s_mon.length() == 1) {
            s_mon = "0" + s_mon;
        }
        if (s_day.length() == 1) {
            s_day = "0" + s_day;
        }
        return date.getYear() + "-" + s_mon + "-" + s_day;
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        setTextView(date);

        // Month 0 is handled alone because getMonth() - 1 would be -1; otherwise position month-1
        // with offset 1 lands on tab month, so getMonth() 4 gives position 3 plus one tab, the
        // fifth tab.
        if (date.getMonth() == 0) {
            tabLayout.setScrollPosition(0, 0, true);
        } else {
            tabLayout.setScrollPosition(date.getMonth() - 1, 1, true);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_today:
                // Does nothing before setCalenda has run.
                if (tady_date == null) {
                    break;
                }
                // The calendar first shows today's month, then selects today and refreshes the
                // header and list as a tap would.
                calendarView.setCurrentDate(tady_date, true);
                calendarView.setSelectedDate(tady_date);
                calendarView.invalidateDecorators();
                setTextView(tady_date);
                setGameItme(tady_date);
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Shows the unpadded month, day and year, then pads month and day so getWeekByDateStr can cut
     * the string at fixed positions, e.g. 2017, 3, 5 becomes "2017-03-05".
     */
    public void setTextView(CalendarDay date) {
        String s_mon = (date.getMonth() + 1) + "";
        String s_day = date.getDay() + "";
        int y_r = date.getYear();
        tv_month.setText(s_mon + "月");
        tv_day.setText(s_day);
        tv_years.setText(y_r + "");
        if (s_mon.length() == 1) {
            s_mon = "0" + s_mon;
        }
        if (s_day.length() == 1) {
            s_day = "0" + s_day;
        }
        String week_date = y_r + "-" + s_mon + "-" + s_day;
        tv_week.setText(getWeekByDateStr(week_date));
    }

    /**
     * 根据年月日得到星期
     */
    public String getWeekByDateStr(String str) {
        // Expects exactly yyyy-MM-dd: characters 0-3 are the year, 5-6 the month and 8-9 the day,
        // so "2017-03-05" yields 2017, 3 and 5.
        int year = Integer.parseInt(str.substring(0, 4));
        int month = Integer.parseInt(str.substring(5, 7));
        int day = Integer.parseInt(str.substring(8, 10));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // Calendar months count from 0, hence month - 1.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        String date_time = "";
        // The seven cases cover every DAY_OF_WEEK value, so a weekday name is always returned.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                date_time = "星期日";
                break;
            case Calendar.MONDAY:
                date_time = "星期一";
                break;
            case Calendar.TUESDAY:
                date_time = "星期二";
                break;
            case Calendar.WEDNESDAY:
                date_time = "星期三";
                break;
            case Calendar.THURSDAY:
                date_time = "星期四";
                break;
            case Calendar.FRIDAY:
                date_time = "星期五";
                break;
            case Calendar.SATURDAY:
                date_time = "星期六";
                break;
        }
        return date_time;
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        //被单击的Tab所包含的视图会高亮显示(执行此方法所触发的代码优先于tab视图选中的代码)
        tab.select();
        if (tady_date == null) {
            return;
        }
        // The tab position is passed as the month, with day 1 in tady_date's year, so the tabs
        // move only within today's year.
        CalendarDay day_da = CalendarDay.from(tady_date.getYear(), tab.getPosition(), 1);
        calendarView.setCurrentDate(day_da);
        calendarView.invalidateDecorators();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        //原选中显示高亮视图的Tab恢复原来的样子
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        //被双击的Tab, or the one that setScrollPosition only highlighted: it still goes to its month
        if (tady_date == null) {
            return;
        }
        // Same navigation as onTabSelected, so the highlighted tab still moves the calendar to its
        // month.
        calendarView.setCurrentDate(CalendarDay.from(tady_date.getYear(), tab.getPosition(), 1));
        calendarView.invalidateDecorators();
    }
}
