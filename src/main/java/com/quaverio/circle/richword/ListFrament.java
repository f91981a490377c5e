/*
 * Shows a list of topic names loaded from the server and reports the one the user taps. onCreate
 * starts a single request for page 1 with 50 items. The reply is parsed on an OkHttp callback
 * thread into data_list (names in server order) and map (name to id), and a LIST_OK message then
 * hands the work to mHandler on the main thread, which builds the adapter. Because the reply can
 * arrive before or after onCreateView, whichever of the two runs last attaches the adapter. A tap
 * passes the topic name and id to both the FragmentSubmitContent fragment and the host activity,
 * then removes this fragment and shows that fragment again.
 */
package com.quaverio.circle.richword;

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
import android.widget.ListView;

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
import com.quaverio.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ListFrament extends Fragment {

    /**
     * Message codes for mHandler; each names the UI step that handleMessage performs on the main
     * thread.
     */
    private static final int PULLDOWN = 1;
    private static final int PULLUP = 2;
    private static final int LIST_OK = 3;
    private CircleAdapter adapter;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Sent as form fields. They are set to 50 and 1 in onCreate and not changed afterwards.
     */
    private int pageSize;
    private int pageNumber;
    private ArrayList<String> data_list;
    /**
     * Maps each topic name to its id as a string. Because names are the key, two topics with the
     * same name keep only the later id, and both rows report that id.
     */
    private Map<String, String> map;
    /**
     * The server's total count as text, set when a reply is parsed. The pull handlers parse it as
     * an int.
     */
    private String total;
    private OkHttpClient client;
    /**
     * Created on the thread that constructs the fragment, the main thread, so handleMessage runs
     * there. The network and pull threads only post messages and never touch views themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PULLDOWN:

                    // Pull-down fetches nothing, so this only redraws the current rows and stops
                    // the refresh indicator.
                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();

                    break;
                case PULLUP:
                    // Past 50 rows the user is told there is no more data. At 50 rows or fewer, as
                    // after the single first page, the list is just redrawn. In neither case has a
                    // new page been loaded.
                    if (data_list.size() > 50) {
                        ToastUtils.showToast(getActivity(), "没有数据了");
                        mPullToRefreshListView.onRefreshComplete();
                    } else {
                        // 这里主要是增加 UI刷新
                        adapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                    }
                    break;

                case LIST_OK:

                    // A new adapter is built over data_list each time this message arrives. It is
                    // kept in the field so onCreateView can attach it if the list view does not
                    // exist yet.
                    adapter = new CircleAdapter(getActivity(), data_list);
                    // Before onCreateView there is no list view yet; onCreateView sets the adapter then.
                    if (mPullToRefreshListView != null) {
                        // 设置数据
                        mPullToRefreshListView.setAdapter(adapter);
                    }

                    break;


            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageSize = 50;
        pageNumber = 1;
        data_list = new ArrayList<>();
        map = new HashMap<>();


        // Loading starts before onCreateView, so the reply can arrive before the list view exists.
        // The data reaches the list through LIST_OK, or through onCreateView if LIST_OK came first.
        initData("" + pageSize, "" + pageNumber);


    }


    private void initData(final String pageSize, final String pageNumber) {
        // Uses the HTTP client shared with React Native's networking.
        this.client = OkHttpClientProvider.getOkHttpClient();
        // The thread only builds the request. enqueue runs the call asynchronously, and the
        // callbacks below run on OkHttp's threads, not the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("pageSize", pageSize);
                builder.addFormDataPart("pageNumber", pageNumber);
                MultipartBody requestBody = builder.build();
                Request request = new Request.Builder()
                        .url("http://www.sample-host.example:80/api/v1/informationGroup/list.json")
                        .post(requestBody)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged and no message is sent, so the list
                        // gets no adapter.
                        Log.e("获取数据失败", "上传失败");

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reads the whole body as one string; the body can only be consumed once.
                        String body = response.body().string();
                        Log.e("body", "" + body);
                        // Expects a reply shaped like {"total": "...", "dataSet": {"list":
                        // [...]}}. Any other reply (an error page, say) leaves the list empty.
                        try {
                            JsonObject asJsonObject = new JsonParser().parse(body).getAsJsonObject();
                            total = asJsonObject.get("total").getAsString();
                            Log.e("totalPages", total);

                            JsonObject dataSet = asJsonObject.getAsJsonObject("dataSet");
                            JsonArray jsonArray = dataSet.getAsJsonArray("list");
                            Gson gson = new Gson();
                            Iterator<JsonElement> iterator = jsonArray.iterator();
                            while (iterator.hasNext()) {
                                JsonElement next = iterator.next();
                                RichDataBean richDataBean = gson.fromJson(next, RichDataBean.class);
                                // The id is turned into a string with "" +, and the name serves as
                                // both the map key and the row text.
                                map.put(richDataBean.getName(), "" + richDataBean.getId());
                                data_list.add(richDataBean.getName());
                            }
                        } catch (Exception e) {
                            Log.e("获取数据失败", e.toString());
                            // Returning here skips LIST_OK, so rows parsed before the error stay
                            // in data_list and map, but no adapter is built to show them.
                            return;
                        }

                        // Posting from the OkHttp thread hands the adapter work over to the main
                        // thread.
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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frament_list, container, false);


        mPullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.fragment_list);
        // DISABLED turns off both pull gestures, so the labels and refresh listeners below take
        // effect only under a mode that allows pulling.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // If LIST_OK arrived before this view existed, its adapter is attached here.
        if (adapter != null) {
            mPullToRefreshListView.setAdapter(adapter);
        }

        // 设置下拉时显示的内容
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("setPullLabel");
        startLabels.setRefreshingLabel("正在玩命加载中...");
        startLabels.setReleaseLabel("放开以刷新");

        // 设置上拉显示的内容
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");


        // 设置下拉和上拉的监听
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    // 下拉的回调
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // Nothing is refetched. The thread just posts PULLDOWN, so the refresh
                        // ends on the main thread with the existing rows.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                int pullsize = Integer.parseInt(total);

                                Message msg = new Message();
                                msg.what = PULLDOWN;
                                mHandler.sendMessage(msg);


                            }
                        }).start();
                    }

                    // 上拉的回调！
                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Waits one second only when the server total exceeds the page
                                // size, for example total "120" against 50, then posts PULLUP. In
                                // either case no further page is requested.
                                if (Integer.parseInt(total) > pageSize) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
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
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // PullToRefreshListView places its loading header at position 0, so the first
                // topic sits at position 1 and maps to index 0 of data_list.
                String topic = data_list.get(position - 1);
                // Both the fragment tagged FragmentSubmitContent and the host activity must
                // implement OnItemClickListener, or these casts throw. If no fragment has that
                // tag, the call below throws.
                OnItemClickListener contentFragment = (OnItemClickListener) getFragmentManager().findFragmentByTag("FragmentSubmitContent");
                OnItemClickListener activity = (OnItemClickListener) getActivity();

                // The form fragment is told first, then the activity, both with the same name and
                // the id from map.
                contentFragment.onItemClick(topic, "" + map.get(topic));
                activity.onItemClick(topic, "" + map.get(topic));
                Log.e("选择数据", "position：" + position + ",topic:" + topic + "//" + map.get(topic) + " ,data_list:" + data_list.toString());

                // Removes this fragment by its tag and reshows the content fragment, the same swap
                // the activity's header button performs.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragmentManager.findFragmentByTag("ListFrament"));
                transaction.show(fragmentManager.findFragmentByTag("FragmentSubmitContent"));
                transaction.commit();

            }
        });

        return contentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null drops every pending message and callback, so messages already queued are
        // not handled after destruction.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeMessages(PULLDOWN);
        mHandler.removeMessages(PULLUP);
        mHandler.removeMessages(LIST_OK);
    }

    /**
     * Receives the tapped topic's name and its id as a string, taken from map.
     */
    public interface OnItemClickListener {
        void onItemClick(String topic, String topicid);
    }
}
