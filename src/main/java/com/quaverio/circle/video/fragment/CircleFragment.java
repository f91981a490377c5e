/*
 * Loads a list of circles from a server and lets the user pick one for the release screen.
 * onAttach takes the user id from the host activity, and onCreate then posts a form request for up
 * to 50 entries. The response is parsed on a background thread into data_list (names) and map
 * (name to id). A LIST_OK message on mHandler then builds the adapter on the handler's thread.
 * Because the response can arrive before or after onCreateView, both the LIST_OK branch and
 * initListView attach the adapter, whichever runs once both the list view and adapter exist.
 * Tapping a row reports the name and id to the fragment tagged "ReleaseFragment", removes this
 * fragment and shows that one again.
 */
package com.quaverio.circle.video.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.quaverio.circle.richword.CircleAdapter;
import com.quaverio.circle.richword.RichDataBean;
import com.quaverio.newcircle.video.SmallVideoActivity;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CircleFragment extends Fragment implements View.OnClickListener{
    /**
     * Message codes handled by mHandler: PULLDOWN and PULLUP finish a refresh gesture, LIST_OK
     * installs the adapter after the first load.
     */
    private static final int PULLDOWN = 1;
    private static final int PULLUP = 2;
    private static final int LIST_OK = 3;

    private View view;
    private ImageView img_back;
    private PullToRefreshListView mPullToRefreshListView;
    private CircleAdapter adapter;

    private int pageSize;
    private OkHttpClient client;
    /**
     * Raw "total" string from the last response; the pull-down path parses it as an integer.
     */
    private String total;
    /**
     * Topic names in server order; a tapped row's position minus one indexes it. Raw type, so the
     * click handler casts each element to String.
     */
    private ArrayList data_list;
    /**
     * Name to id as a string; a name repeated in the response keeps the id of its last occurrence.
     */
    private Map<String, String> map;
    private String userID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 50 is both the requested page size and the threshold the PULLUP branch compares the list
        // size against.
        pageSize = 50;
        data_list = new ArrayList();
        map = new HashMap<>();
        // userID is already set here because onAttach runs before onCreate.
        initData(pageSize + "", userID);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a SmallVideoActivity; any other activity makes this cast throw.
        userID = ((SmallVideoActivity) activity).getuserID();
        Logger.e("userID " + userID);
    }

    /**
     * Built with the no-argument constructor, the handler is bound to the Looper of the thread
     * constructing the fragment, so adapter and view work queued from worker threads runs there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case PULLDOWN :
                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                    break;
                case PULLUP:
                    // With more than 50 names loaded a pull-up only shows the no-more-data toast;
                    // otherwise it refreshes the list, e.g. 30 names refresh while 51 show the
                    // toast.
                    if (data_list.size()>50){
                        ToastUtils.showToast(getActivity(), "没有数据了");
                        mPullToRefreshListView.onRefreshComplete();
                    }else {
                        adapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                    }
                    break;
                case LIST_OK:
                    adapter = new CircleAdapter(getActivity(), data_list);
                    // Before onCreateView there is no list view yet; initListView sets the adapter then.
                    if (mPullToRefreshListView!=null){
                        mPullToRefreshListView.setAdapter(adapter);
                    }
                    break;
            }
        }
    };

    private void initData(final String pageSize, final String userId) {
        // The client comes from React Native's shared OkHttp provider.
        client = OkHttpClientProvider.getOkHttpClient();
        // This thread only builds the request; enqueue then runs it on OkHttp's own threads, so
        // onResponse is off the main thread as well.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("pageSize", pageSize);
                builder.addFormDataPart("userId", userId);
                MultipartBody requestBody = builder.build();
                Request request = new Request.Builder()
                        .url("http://www.app-server.example:80/api/v1/informationGroup/list.json")
                        .post(requestBody)
                        .build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failure is only logged, leaving data_list empty and no adapter
                        // created.
                        Log.e("上传失败", "上传失败");
                    }

                    // 获取圈子列表的数据
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // string() reads the whole body into memory and may be called only once
                        // per response.
                        String body = response.body().string();
                        Log.e("body", body + "");
                        JsonParser parser = new JsonParser();
                        // If the body is not a JSON object, or lacks "total" or "dataSet.list",
                        // parsing throws here, is caught, and LIST_OK is never sent.
                        try {
                            JsonObject jsonObject = parser.parse(body).getAsJsonObject();
                            total = jsonObject.get("total").getAsString();
                            Log.e("totalPages",total);

                            JsonObject dataSet = jsonObject.getAsJsonObject("dataSet");
                            JsonArray jsonArray = dataSet.getAsJsonArray("list");
                            Gson gson = new Gson();
                            for (JsonElement temp : jsonArray) {
                                RichDataBean richDataBean = gson.fromJson(temp, RichDataBean.class);
                                // Each record adds its name to data_list and its id to map, so the
                                // list and map stay linked by name; the id becomes a string
                                // through concatenation with "".
                                map.put(richDataBean.getName(), richDataBean.getId() + "");
                                data_list.add(richDataBean.getName());
                            }
                        } catch (Exception e) {
                            Logger.e(e.toString());
                            return;
                        }
                        // Sent only after the whole array is parsed, so the handler sees the
                        // complete list.
                        Message msg = new Message();
                        msg.what = LIST_OK;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        }).start();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video_activity_list_topic, container, false);
        initHead();
        Log.e("data_list", data_list.toString());
        initListView();
        return view;
    }

    private void initListView() {
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.fragment_video_list);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // Covers the case where LIST_OK ran before the view existed; if the response is still
        // pending, the LIST_OK branch sets the adapter later.
        if (adapter != null) {
            mPullToRefreshListView.setAdapter(adapter);
        }
        // getLoadingLayoutProxy(true, false) targets the pull-down header layout, and (false,
        // true) below targets the pull-up footer layout.
        ILoadingLayout startLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("setPullLabel");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下来达到一定距离时，显示的提示

// 设置上拉刷新的标签
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The parsed value is not kept; PULLDOWN is sent only if total parses as
                        // an integer.
                        Integer.parseInt(total);
                        Message msg = new Message();
                        msg.what = PULLDOWN;
                        mHandler.sendMessage(msg);
                    }
                }).start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The one-second pause keeps the loading footer visible before PULLUP
                            // completes the refresh.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        msg.what = PULLUP;
                        mHandler.sendMessage(msg);
                    }
                }).start();
            }
        });
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position - 1 maps the tapped row onto data_list, e.g. position 1 gives the first
                // name.
                String name = (String) data_list.get(position-1);
                ((OnVideoTopicClickListener) getFragmentManager().findFragmentByTag("ReleaseFragment")).onVideoTopic(name, map.get(name));
                // The release fragment must implement OnVideoTopicClickListener; this fragment
                // must have been added under the tag "CircleFragment" for the removal lookup to
                // find it, and the swap happens in one transaction.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // 当前view消失
                transaction.remove(fragmentManager.findFragmentByTag("CircleFragment"));
                transaction.show(fragmentManager.findFragmentByTag("ReleaseFragment"));
                transaction.commit();
            }
        });
    }

    /**
     *列表点击
     */
    public interface OnVideoTopicClickListener {
        /**
         * Implemented by the fragment tagged "ReleaseFragment"; id is the value map holds for that
         * name, or null for a name not in map.
         */
        public void onVideoTopic(String name, String id);
    }

    /**
     * 初始化头布局
     */
    private void initHead() {
        // Adjusts the shared header layout: the back arrow is shown, the text back button hidden,
        // the next button made invisible while keeping its space, and the title set.
        LinearLayout headParent = (LinearLayout) view.findViewById(R.id.frament_video_lis_topic);
        img_back = (ImageView) headParent.findViewById(R.id.img_back);
        // This local shadows the view field and refers only to the text back button.
        View view = headParent.findViewById(R.id.tv_back);
        view.setVisibility(View.GONE);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);

        View next = headParent.findViewById(R.id.text_next);
        next.setVisibility(View.INVISIBLE);
        TextView title = (TextView) headParent.findViewById(R.id.tv_head_text);
        title.setText("选择圈子");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // 当前view消失
                transaction.remove(this);
                transaction.show(fragmentManager.findFragmentByTag("ReleaseFragment"));
                transaction.commit();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every queued message, so a late LIST_OK or refresh result cannot touch the
        // destroyed fragment's views.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeMessages(PULLDOWN);
        mHandler.removeMessages(PULLUP);
        mHandler.removeMessages(LIST_OK);
    }
}
