/*
 * Lists the device's MP4 videos in a three-column grid so the user can pick one to preview or
 * choose to record instead. onCreateView shows a loading dialog on a fresh creation and calls
 * getAllVideoInfos. That method queries MediaStore on a worker thread, keeps only files between 30
 * KB and 15 MB, and posts the list back to onResult on the UI thread. onResult builds a new
 * adapter over that list, routes its clicks to the host activity through selsctVideoState,
 * dismisses the dialog and installs the adapter. onSaveInstanceState and onCreate together carry
 * the fragment's hidden state across recreation.
 */
package com.quaverio.newcircle.video.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaverio.R;
import com.quaverio.newcircle.video.MyPaddingDecoration;
import com.quaverio.newcircle.video.ScannerAnsyTask;
import com.quaverio.newcircle.video.SmallVideoActivity;
import com.quaverio.newcircle.video.bean.VideoInfo;
import com.quaverio.photopicker.CustomDialog;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * onResult is the listener method, and getAllVideoInfos calls it directly; the
 * View.OnClickListener part handles only the header's back image.
 */
public class SelectVideoFragment extends Fragment implements ScannerAnsyTask.OnScannerVideoResultListener, View.OnClickListener {

    /**
     * Bundle key that onSaveInstanceState writes from isHidden() and onCreate reads back to
     * reapply hide or show after the system recreates the fragment.
     */
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";
    private RecyclerView recyclerView;
    /**
     * A new empty list is created in each onCreateView; on restore it backs a placeholder adapter
     * until onResult swaps in the scanned data.
     */
    private List<VideoInfo> list;
    /**
     * Replaced by a new instance on every onResult, so the installed adapter and its click
     * listener always refer to the latest scanned list.
     */
    private VideoInfo.RecyclerVideoAdapter mMyRecyclerAdapter;
    /**
     * Copied from SmallVideoActivity in onAttach together with x86MIX.
     */
    private int r7MIX;
    private CustomDialog customDialog;
    private OkHttpClient client;
    private int x86MIX;
    private int R7MIN;
    private int R7MIX;
    private int X86MIX;

    /**
     * Navigation and progress callbacks the host activity implements. Callers here and in
     * VideoPerViewFragment check instanceof before each call, so with any other host every such
     * action does nothing.
     */
    public interface selsctVideoState {
        void toRecorderFragment(Fragment postVideoFragment);

        void toVideoPerViewFragment(String videopath, long videolong, Fragment selectVideoFragment);

        void onSelectVideoBack();

        void toTopicListFragment(Fragment postVideoFragment);

        void toReleaseFragment(String videopath, Fragment postVideoFragment);

        void onShowDialog(int tag);

        void onDialogMax(int max);

        void onProgressDialog(int progress);

        void onfinish();

        void onDismissDialog();

        void toOldPreVideoFragment(String videoPath, Fragment fragment);

        void toSelectVideoFragment(Fragment fragment, String topic, String topicId, String title, String content);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set only after a recreation; replays the saved hidden flag in a transaction so a
        // fragment that was hidden before does not reappear over others.
        if (savedInstanceState != null) {
            boolean isSupportHidden = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (isSupportHidden) {
                transaction.hide(this);
            } else {
                transaction.show(this);
            }
            transaction.commit();
        }

        //隐藏输入法
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_video_fragment, container, false);
        LinearLayout mRelativeHead = (LinearLayout) view.findViewById(R.id.frament_submit_head);
        // The header layout is shared; this screen drops the text back button and hides the next
        // action with INVISIBLE, which keeps its space, rather than GONE.
        mRelativeHead.findViewById(R.id.tv_back).setVisibility(View.GONE);
        mRelativeHead.findViewById(R.id.text_next).setVisibility(View.INVISIBLE);
        mRelativeHead.findViewById(R.id.img_back).setOnClickListener(this);
        TextView tv_head_text = (TextView) mRelativeHead.findViewById(R.id.tv_head_text);
        tv_head_text.setText("选择视频");
        list = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_video_prevideo);

        // Three cells per row; MyPaddingDecoration supplies the spacing around the cells.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MyPaddingDecoration(getActivity()));

        // Only a fresh creation shows the loading dialog. On restore the adapter is built over
        // the new empty list until the scan's result replaces it, and customDialog stays null.
        if (savedInstanceState == null) {
            customDialog = new CustomDialog(getActivity());
            customDialog.show();
            getAllVideoInfos();

            Logger.e("ScannerAnsyTask 开始");
        } else {
            mMyRecyclerAdapter = new VideoInfo.RecyclerVideoAdapter(getActivity(), list);
            recyclerView.setAdapter(mMyRecyclerAdapter);
            getAllVideoInfos();
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With any host other than SmallVideoActivity the cast throws, the exception is printed,
        // and both limits stay 0.
        try {
            r7MIX = ((SmallVideoActivity) activity).getR7MIX();
            x86MIX = ((SmallVideoActivity) activity).getX86MIX();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResult(final List<VideoInfo> data) {
        Logger.e("ScannerAnsyTask 结束 " + data.toString());
        // An empty or missing result still goes on to build an adapter below; the toast only tells
        // the user that nothing passed the filter.
        if (data == null || data.size() == 0) {
            ToastUtils.showToast(getActivity(), "您没有符合条件的视频，请选择拍照视频");
        }

        // Refreshes the outgoing adapter before it is replaced; the adapter created next is the
        // one that ends up in the RecyclerView.
        if (mMyRecyclerAdapter != null) {
            Logger.e("会有这种情况吗？");
            mMyRecyclerAdapter.notifyDataSetChanged();
        }
        mMyRecyclerAdapter = new VideoInfo.RecyclerVideoAdapter(getActivity(), data);
        mMyRecyclerAdapter.setOnItemClickListener(new VideoInfo.RecyclerVideoAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // Position -1 is handled as the record action; any other position indexes data,
                // the list this adapter was built over, so the path and length match the tapped
                // cell.
                if (position == -1) {
                /*跳转到视频拍摄*/
                    if (getActivity() instanceof selsctVideoState) {
                        ((selsctVideoState) getActivity()).toRecorderFragment(SelectVideoFragment.this);
                    }
                } else {
                    if (getActivity() instanceof selsctVideoState) {   //查看视频
                        ((selsctVideoState) getActivity()).toVideoPerViewFragment(data.get(position).getPath(), data.get(position).getVideolong(), SelectVideoFragment.this);
                    }
                }

            }

            @Override
            public void onLongClick(int position) {

            }
        });

        // onResult is already delivered on the UI thread by getAllVideoInfos, so runOnUiThread
        // runs this block at once. It dismisses the dialog shown in onCreateView, if any.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (customDialog != null) {
                    customDialog.dismiss();
                }
                recyclerView.setAdapter(mMyRecyclerAdapter);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // On a restored fragment customDialog was never created, so this call throws and the
            // catch logs it; nulling the field drops the dialog reference.
            customDialog.dismiss();
            customDialog = null;
        } catch (Exception e) {
            Logger.e(e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the header's back image is registered with this listener, in onCreateView.
        switch (v.getId()) {
            case R.id.img_back:
                if (getActivity() instanceof selsctVideoState) {
                    ((selsctVideoState) getActivity()).onSelectVideoBack();
                }
                break;
        }
    }

    /**
     * Queries MediaStore on a worker thread and hands the filtered list back to onResult on the UI
     * thread, while the fragment is still added.
     */
    private void getAllVideoInfos() {
        // Captured before the thread starts, so the worker keeps using this activity for the
        // ContentResolver and runOnUiThread even if getActivity() later returns null.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            // time is a field of the runnable and is not reset per row, so a row whose duration
            // cannot be read reuses the previous row's text, or null for the first row.
            private List<VideoInfo> datas;
            private String time;

            @Override
            public void run() {
                datas = new ArrayList<VideoInfo>();
                Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentResolver cr = activity.getContentResolver();
                String[] media_videos = new String[]{
                        MediaStore.Video.VideoColumns._ID,
                        MediaStore.Video.VideoColumns.DATA,//路径
                        MediaStore.Video.VideoColumns.DURATION,//时间
                        MediaStore.Video.VideoColumns.SIZE,//视频大小
                        MediaStore.Video.VideoColumns.DISPLAY_NAME,//视频名字
                        MediaStore.Video.VideoColumns.DATE_MODIFIED//修改时间
                };
                // Returns only rows whose MIME type is video/mp4, newest modification first, so
                // the grid lists the latest clips first.
                Cursor mCursor = cr.query(mVideoUri, media_videos,//需要取得的结果
                        MediaStore.Video.Media.MIME_TYPE + "=?",// select条件
                        new String[]{"video/mp4"},
                        MediaStore.Video.VideoColumns.DATE_MODIFIED + " desc");// 排序字段
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                        // Size is converted to KB by integer division; for example, 20,000,000
                        // bytes gives 19531 KB.
                        long size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE)) / 1024;
                        //返回视频所占的总时间大小，以毫秒为单位
                        try {
                            long duration = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                            time = formatTime(duration);
                        } catch (Exception e) {
                            Logger.e(e.toString());
                        }

                        if (size < 0) { //获取的size小于0的时候，直接调用file.length()
                            Log.e("dml", "this video size < 0 " + path);
                            // File.length() returns 0 for a missing file, which then fails the
                            // size filter below.
                            size = new File(path).length() / 1024;
                        }

                        Log.e("数据：path  ", path + " /size/ " + size + " hhh" + time);
                        // Keeps files strictly between 30 KB and 15 MB (15360 KB): 19531 KB
                        // passes, while 20 KB and exactly 15360 KB do not.
                        if (size > 30 && size < 15 * 1024) {
                            Log.e("数据：path  ", "添加 ");
                            datas.add(new VideoInfo(path, time));
                        }
                    }
                    // A null cursor skips straight to delivering the empty list, so onResult is
                    // still called once.
                    mCursor.close();
                }
                // The result always returns on the UI thread, because onResult touches views and
                // the adapter.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // a fragment left while the scan ran takes no result
                        if (isAdded()) {
                            onResult(datas);
                        }
                    }
                });
            }


        }).

                start();

    }




    /**
     * Reads the duration from the file's own metadata rather than from MediaStore and formats it
     * with formatTime. Any failure leaves durationMs at 0, giving "00 : 00 ", and the retriever is
     * released in every case.
     */
    private String getVideoLength(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long durationMs = 0;

        try {
            // 根据本地视频文件获取视频内容
            retriever.setDataSource(filePath);
            // 获取视频时长
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationMs = Long.parseLong(duration);

        } catch (Exception e) {
            Log.e("88889999", e.toString());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e("88889999", e.toString());
            }
        }
        return formatTime(durationMs);
    }

    /**
     * Splits milliseconds into days, hours, minutes, seconds and milliseconds, but returns only
     * zero-padded minutes and seconds. For 65,000 ms: day 0, hour 0, minute 1, seconds 5, giving
     * "01 : 05 ". Hours are not shown, so 3,725,000 ms (1 h 2 min 5 s) also yields "02 : 05 ".
     */
    public String formatTime(long time) {
        long day = time / (1000 * 60 * 60 * 24);
        long rest = time - day * (1000 * 60 * 60 * 24);
        long hour = rest / (1000 * 60 * 60);
        rest = rest - hour * (1000 * 60 * 60);
        long minute = rest / (1000 * 60);
        rest = rest - minute * (1000 * 60);
        long seconds = rest / 1000;
        long milisecond = rest - seconds * 1000;
        String strDay = (day < 10) ? "0" + day : day + "";
        String strHour = (hour < 10) ? "0" + hour : hour + "";
        String strMinute = (minute < 10) ? "0" + minute : minute + "";
        String strSeconds = (seconds < 10) ? "0" + seconds : seconds + "";
        String strMilisecond = (milisecond < 10) ? "0" + milisecond : milisecond + "";
        strMilisecond = (milisecond < 100) ? "0" + strMilisecond : strMilisecond + "";
        return strMinute + " : " + strSeconds + " ";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records only whether the fragment is hidden; onCreate reads the flag back on recreation.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
    }

}
