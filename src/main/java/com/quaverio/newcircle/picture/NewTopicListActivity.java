/*
 * Lists topics fetched from a list endpoint in a pull-to-refresh list, lets the user search them,
 * and returns the tapped topic's name and id to the caller as the activity result. Every request
 * is built on a worker thread and sent asynchronously with OkHttp. The callbacks parse the JSON
 * into TopicListBean objects and hand the list to mHandler as a LIST_OK message, so topicInfo and
 * the adapter change only on the main thread. The shared field total holds the server's count and
 * drives paging: pull-down and pull-up both re-request the list with total as the page size. The
 * client field is created by initData, which onCreate calls before any search can run.
 */
package com.quaverio.newcircle.picture;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaverio.R;
import com.quaverio.circle.BaseCircleActivity;
import com.quaverio.circle.richword.TopicBaseAdapter;
import com.quaverio.newcircle.video.bean.TopicListBean;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NewTopicListActivity extends BaseCircleActivity {
    private ImageView img_back;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Message codes for mHandler: PULLDOWN and PULLUP come from the refresh listener, LIST_OK from
     * a finished request.
     */
    private static final int PULLDOWN = 1;
    private static final int PULLUP = 2;
    private static final int LIST_OK = 3;
    /**
     * Backs the adapter. It is cleared and refilled in place, never replaced, so the adapter keeps
     * seeing the same list object.
     */
    private List<TopicListBean> topicInfo = new ArrayList<>();
    private TopicBaseAdapter adapter;
    /**
     * Paging values sent only by gotoSearch; initData has its own pageSize parameter that hides
     * this field.
     */
    private int pageSize;
    private int pageNumber;
    /**
     * Item count, as a string, from the last successful response. It stays null until then, and
     * the PULLDOWN and PULLUP cases handle null differently.
     */
    private String total;
    private OkHttpClient client;
    private String userId;
    private Map<String, String> data;
    private View view;
    private EditText edit_search;

    /**
     * Runs on the main thread, the only place where the list, the adapter and the refresh widget
     * are changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LIST_OK:
                    // A null obj comes from initData's failure path: the old items stay, and only
                    // the keyboard hiding and refresh completion below run.
                    if (msg.obj != null) {
                        topicInfo.clear();
                        topicInfo.addAll((List) msg.obj);
                    }
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            NewTopicListActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow
                                (NewTopicListActivity.this.getWindow().getDecorView(). getWindowToken(), 0);
                    }
                    if(mPullToRefreshListView==null){
                        SystemClock.sleep(100);
                    }
                    // The adapter is built on the first LIST_OK; later results reuse it and only
                    // notify it of the refilled topicInfo.
                    if (adapter == null) {
                        adapter = new TopicBaseAdapter(
                                NewTopicListActivity.this, topicInfo);
                        mPullToRefreshListView.setAdapter(adapter);
                    } else {
                        // Copies topicInfo and refills it from that copy, so its contents are the
                        // same when the adapter is notified.
                        List<TopicListBean> p = new ArrayList<>();
                        p.addAll(topicInfo);
                        topicInfo.clear();
                        topicInfo.addAll(p);
                        Logger.e(p.toString()+"9900990");
                        adapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                    }
                    // Ends the refresh animation on both branches, including a failure message
                    // that carries no list.
                    mPullToRefreshListView.onRefreshComplete();
                    break;
                case PULLDOWN:
                    // Reloads with total as the page size, so all known items come back in one
                    // page; before any response it falls back to 50. For example, total "120"
                    // sends pageSize "120".
                    if (TextUtils.isEmpty(total)) {
                        initData("50", userId);
                    } else {
                        initData(total, userId);
                    }
                break;
                case PULLUP:
                    try {
                        // When at least total items are shown, there is nothing more to load.
                        // Otherwise the whole list is re-requested with total as its size: 50
                        // shown of "120" sends pageSize "120". If total is null or not a number,
                        // parseInt throws and the catch only stops the refresh animation.
                        if(topicInfo.size() >= Integer.parseInt(total)){
                            Logger.e("PullUpToRefresh55") ;
                            mPullToRefreshListView.onRefreshComplete();
                            break;
                        }else{
                            Logger.e("PullUpToRefresh666") ;
                            initData(total, userId);
                            Logger.e("PullUpToRefresh777") ;
                        }
                    }catch (Exception e){
                        Logger.e(e.toString());
                        e.printStackTrace();
                        mPullToRefreshListView.onRefreshComplete();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);
        findViewById(R.id.act_topic_img_back).setOnClickListener(this);
        try {
            userId = getIntent().getStringExtra("userId");
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        edit_search = (EditText) findViewById(R.id.act_edit_search);
        edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text shows a toast for any editor action; non-empty text searches only on
                // the search action. Returning false keeps the default handling of the action.
                String search_content = edit_search.getText().toString().trim();
                if (TextUtils.isEmpty(search_content)) {
                    ToastUtils.showToast(NewTopicListActivity.this, "请输入搜索内容");
                } else {
                    if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                        gotoSearch(search_content);
                    }
                }
                return false;
            }
        });
        // These defaults go only into search requests; the initial load passes "50" directly.
        pageSize = 50;
        pageNumber = 1;
        initData("50", userId);
        initList();
        InputMethodManager inputMethodManager = (InputMethodManager)
                this.getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow
                    (this.getWindow().getDecorView(). getWindowToken(), 0);
        }
    }
    /**
     * Posts the search text, paging values and userId to the same endpoint as initData, and
     * replaces the list with the matches through LIST_OK. It uses the client set by initData, so
     * onCreate must have called initData first.
     */
    private void gotoSearch(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MultipartBody.Builder mBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                mBuilder.addFormDataPart("searchContent", content);
                mBuilder.addFormDataPart("pageNumber", "" + pageNumber);
                mBuilder.addFormDataPart("pageSize", "" + pageSize);
                mBuilder.addFormDataPart("userId", userId);
                RequestBody requestBody = mBuilder.build();
                Request.Builder builder = new Request.Builder()
                        .url("http://www.app-host.example:80/api/v1/informationGroup/list.json")
                        .post(requestBody);
                Request request = builder.build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e("IOException" + e.toString());
                        ToastUtils.showToast(NewTopicListActivity.this, "网络连接失败，请稍后再试！");
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String res = response.body().string();
                        Log.e("body", "" + res);
                        // Any non-2xx status goes to onFailure with the code and body, which shows
                        // the network error toast.
                        if (!response.isSuccessful()) {
                            onFailure(call, new IOException(response.code() + " " + res));
                            return;
                        }
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(res).getAsJsonObject();
                        // A body missing total or dataSet counts as a failure; dataSet is expected
                        // to hold a list array of topic objects.
                        if (!jsonObject.has("total") || !jsonObject.has("dataSet")) {
                            onFailure(call, new IOException(res));
                            return;
                        }
                        // Overwrites the shared total with the search result count, so later
                        // pull-down and pull-up requests use that count as their page size.
                        total = jsonObject.get("total").getAsString();  //长度
                        Log.e("totalPages",total);
                        JsonObject dataSet = jsonObject.getAsJsonObject("dataSet");
                        JsonArray jsonElements = dataSet.getAsJsonArray("list");
                        Gson gson = new Gson();
                        List<TopicListBean> found = new ArrayList<>();
                        for (JsonElement item : jsonElements) {
                            TopicListBean bean = gson.fromJson(item, TopicListBean.class);
                            found.add(bean);
                        }
                        // An empty result still goes to LIST_OK after this toast, and it empties
                        // the shown list.
                        if(found.size()==0){
                            ToastUtils.showToast(NewTopicListActivity.this,"没有搜索到内容");
                        }
                        Logger.e("新的数据" + found.toString());
                        Message message = new Message();
                        message.what = LIST_OK;
                        // the adapter's list changes on the UI thread only, when LIST_OK arrives
                        message.obj = found;
                        mHandler.sendMessage(message);
                    }
                });
            }
        }).start();
    }
    private void initList() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.act_pl_topic_list);
        // BOTH enables pull-down at the top and pull-up at the bottom; the two proxies below set
        // the labels for each end separately.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);  //设置双向加载
        // 设置下拉时显示的内容
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(
                true, false);
        startLabels.setPullLabel("下拉加载中");
        startLabels.setRefreshingLabel("正在玩命加载中...");
        startLabels.setReleaseLabel("放开以刷新");
// 设置上拉时显示的内容
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(
                false, true);
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 拉到一定距离时，显示的提示
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The sleep runs on its own thread, so the PULLDOWN message is sent at once either
                // way.
                if (!TextUtils.isEmpty(total)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                Message message = new Message();
                message.what = PULLDOWN;
                mHandler.sendMessage(message);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The worker sends the message after a 20 ms pause; the handler still processes it
                // on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message message = new Message();
                        message.what = PULLUP;
                        mHandler.sendMessage(message);
                    }
                }).start();
            }
        });
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent data = new Intent();
                    // position - 1 maps the clicked row into topicInfo, treating position 0 as the
                    // row before the first topic. The id goes back as a string under result code
                    // 555. If the index is out of range, the exception is logged, no result is
                    // set, and the activity still finishes.
                    data.putExtra("topic", topicInfo.get(position - 1).getName());
                    data.putExtra("id", "" + topicInfo.get(position - 1).getId());
                    NewTopicListActivity.this.setResult(555, data);
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
                NewTopicListActivity.this.finish();
            }
        });
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.act_topic_img_back:
                finish();
                break;
        }
    }
    /**
     * Requests up to pageSize topics for userId and delivers them through LIST_OK. The parameter
     * hides the pageSize field, so callers pass the size as a string, either "50" or the current
     * total. Each call fetches a fresh client from OkHttpClientProvider and stores it for
     * gotoSearch.
     */
    private void initData(final String pageSize, final String userId) {
        client = OkHttpClientProvider.getOkHttpClient();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MultipartBody.Builder mBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                mBuilder.addFormDataPart("pageSize", pageSize);
                mBuilder.addFormDataPart("userId", userId);
                RequestBody requestBody = mBuilder.build();
                Request.Builder builder = new Request.Builder()
                        .url("http://www.app-host.example:80/api/v1/informationGroup/list.json")
                        .post(requestBody);
                Request request = builder.build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("上传失败", "上传失败");
                        ToastUtils.showToast(NewTopicListActivity.this, "网络连接失败，请稍后再试！");
                        // Sends LIST_OK without a list, so the main thread still ends the refresh
                        // animation after a failed load.
                        mHandler.sendEmptyMessage(LIST_OK);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String res = response.body().string();
                        if (!response.isSuccessful()) {
                            onFailure(call, new IOException(response.code() + " " + res));
                            return;
                        }
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(res).getAsJsonObject();
                        if (!jsonObject.has("total") || !jsonObject.has("dataSet")) {
                            onFailure(call, new IOException(res));
                            return;
                        }
                        total = jsonObject.get("total").getAsString();  //长度
                        Log.e("totalPages",total);
                        JsonObject dataSet = jsonObject.getAsJsonObject("dataSet");
                        JsonArray jsonElements = dataSet.getAsJsonArray("list");
                        Gson gson = new Gson();
                        List<TopicListBean> found = new ArrayList<>();
                        for (JsonElement item : jsonElements) {
                            TopicListBean bean = gson.fromJson(item, TopicListBean.class);
                            found.add(bean);
                        }
                        Message message = new Message();
                        message.what = LIST_OK;
                        // the adapter's list changes on the UI thread only, when LIST_OK arrives
                        message.obj = found;
                        mHandler.sendMessage(message);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every pending message and callback, so no queued LIST_OK, PULLDOWN or PULLUP
        // reaches the handler after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeMessages(PULLDOWN);
        mHandler.removeMessages(PULLUP);
        mHandler.removeMessages(LIST_OK);
    }
}
