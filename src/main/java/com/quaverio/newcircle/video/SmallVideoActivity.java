/*
 * Hosts the short-video flow as one Activity that swaps fragments (video picker, recorder,
 * preview, topic list, release form) inside the container R.id.act_small_video, acting as the
 * navigation callback the fragments call through SelectVideoFragment.selsctVideoState. On creation
 * it reads the user id from the local key/value table, parses an optional "id#name" topic extra,
 * and starts a background request that may replace three numeric limits the fragments read through
 * getters. Fragments report long-running work through onShowDialog, onDialogMax and
 * onProgressDialog, which drive a full-screen progress popup; these share the tag, Lockmax and
 * progress fields, so onShowDialog must run before the max and progress callbacks.
 */
package com.quaverio.newcircle.video;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.githang.statusbar.StatusBarCompat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaverio.MainApplication;
import com.quaverio.R;
import com.quaverio.circle.video.fragment.PreVideoFragment;
import com.quaverio.circle.video.fragment.ReleaseFragment;
import com.quaverio.circle.video.fragment.CircleFragment;
import com.quaverio.newcircle.video.view.RecorderFragment;
import com.quaverio.newcircle.video.view.SelectVideoFragment;
import com.quaverio.newcircle.video.view.VideoPerViewFragment;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every fragment transaction uses fm, which is assigned only in setDefaultFragment or during state
 * restore in onCreate, so navigation callbacks depend on onCreate having run.
 */
public class SmallVideoActivity extends Activity implements
        SelectVideoFragment.selsctVideoState {

    private SelectVideoFragment mSelectVideoFragment;

    private FragmentManager fm;
    private ReleaseFragment mReleaseFragment;
    private CustonmMyDialog mCustonmMyDialog;
    private MainApplication mMainApplication;
    private String content;
    private String title;
    private CircleFragment mTopicListFragment;
    private String topicId;
    private String topicName;
    private String userId;
    /**
     * Name of the React Native AsyncStorage table that getUserIdforSQL scans for the "userId" row.
     */
    private String TABLE_CATALYST = "catalystLocalStorage";
    private PopupWindow popupWindow;
    private View popView;
    /**
     * R7MIN, R7MIX and X86MIX start from the values set in onCreate and are overwritten from the
     * server response in getSizeLimit, in the order X86MIX, R7MIN, R7MIX.
     */
    private int R7MIN;
    private int R7MIX;
    private int X86MIX;
    private ProgressBar mProgressBar;
    private TextView bar_text;
    /**
     * Denominator for the popup percentage; reset to 0 whenever the popup is closed so the next
     * run starts fresh.
     */
    private int Lockmax = 0;
    /**
     * Latest scaled progress value shown by mHandler; reset together with Lockmax.
     */
    private int progress = 0;
    /**
     * Mode of the progress popup set by onShowDialog: 0 selects the scaled branch with the first
     * label, any other value uses raw values and the second label.
     */
    private int tag;
    /**
     * Topic passed in as "topicId#topicName"; onCreate splits it on '#' into topicId and
     * topicName.
     */
    private String groupIdAndName;
    private OkHttpClient client;
    private VideoPerViewFragment mVideoPerViewFragment;
    /**
     * Callback type carrying only the path of a newly chosen video.
     */
    public interface SelsctVideoChangeListener {
        void onVideoChange(String videoPath);
    }

    private OSSClient oss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small_video);
        StatusBarCompat.setStatusBarColor(this, Color.BLACK);
        // Runs a database query on the main thread before any layout-dependent work; userId may be
        // null if no "userId" row exists.
        userId = getUserIdforSQL();
        X86MIX = 10;
        R7MIN = 5;
        R7MIX = 30;
        // Fires off the limit request early; until it answers, the getters return the defaults set
        // just above.
        getSizeLimit();
        try {
            groupIdAndName = getIntent().getStringExtra("groupIdAndName");
        } catch (Exception e) {
            Logger.e("" + e.toString());
        }
        if (!TextUtils.isEmpty(groupIdAndName)) {
            String[] split = groupIdAndName.split("#");
            topicId = split[0];
            topicName = split[1];
        }
        mCustonmMyDialog = new CustonmMyDialog(this);
        mMainApplication = (MainApplication) getApplication();

        // When the application has no storage client yet, a token request is started for this
        // user, and downLoadFFMPEG later re-reads the client from the application for that reason.
        oss = mMainApplication.getOss();
        if (oss == null) {
            mMainApplication.getToken(1, userId);
        }

        if (savedInstanceState == null) {
            setDefaultFragment();
        } else {
            fm = getFragmentManager();
            mSelectVideoFragment = (SelectVideoFragment) fm.findFragmentByTag("SelectVideoFragment");
            mReleaseFragment = (ReleaseFragment) fm.findFragmentByTag("ReleaseFragment");
        }
    }

    /**
     * Downloads a single object into the given file on a new thread and marks the file executable
     * afterwards; the caller gets no completion signal, so it must not run the file until the
     * download has finished.
     */
    private void downLoadFFMPEG(File file) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                GetObjectRequest getObjectRequest = new GetObjectRequest("sample-bucket", "common/ffmpeg/armeabi-v7a/ffmpeg");
                FileOutputStream fos = null;
                InputStream inputStream = null;
                try {
                    // Re-fetches the client because the one captured in onCreate may have been
                    // null while the token request was still pending.
                    if (oss == null) {
                        oss = mMainApplication.getOss();
                    }
                    GetObjectResult result = oss.getObject(getObjectRequest);
                    Log.e("Content-Length", "" + result.getContentLength());
                    fos = new FileOutputStream(file);
                    inputStream = result.getObjectContent();
                    byte[] buffer = new byte[4096];
                    int len = 0 ;//当前下载长度

                    // Copies in 4096-byte chunks until read returns -1 at end of stream; len holds
                    // the byte count of each chunk so a partial last buffer is written correctly.
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        Logger.e("fos.write");
                    }
                    fos.flush();
                    ObjectMetadata metadata = result.getMetadata();
                    // The executable bit is set only after the whole stream is written and
                    // flushed.
                    if (!file.canExecute()) {
                        file.setExecutable(true);
                    }
                    Logger.e("metadata" + metadata);
                } catch (ClientException e) {
                    Logger.e("" + e.toString());
                    e.printStackTrace();
                } catch (ServiceException e) {
                    // caught when the service returns an error response (server exception)
                    Log.e("OSS",e.getRequestId());
                    Log.e("OSS",e.getErrorCode());
                    Log.e("OSS",e.getHostId());
                    Log.e("OSS",e.getRawMessage());
                }catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();

                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Walks every row of the table and stops at the first whose "key" column equals "userId",
     * returning its "value"; returns null when no such row exists or the table is empty.
     */
    public String getUserIdforSQL() {
        String uid = null;
        ReactDatabaseSupplier supplier = ReactDatabaseSupplier.getInstance(this);
        SQLiteDatabase liteDatabase = supplier.get();
        Cursor query = liteDatabase.query(TABLE_CATALYST, null, null, null, null, null, null);
        while (query.moveToNext()) {
            String key = query.getString(query.getColumnIndex("key"));
            if (key.equals("userId")) {
                uid = query.getString(query.getColumnIndex("value"));
                break;
            }
        }
        query.close();
        return uid;
    }

    public String getuserID() {
        return userId;
    }

    public String getTopicId() {

        return topicId;
    }

    public int getR7MIX() {
        return R7MIX;
    }

    public int getX86MIX() {
        return X86MIX;
    }

    public int getR7MIN() {
        return R7MIN;
    }

    public String getTopicName() {
        return topicName;
    }

    /**
     * Returns "" instead of null so fragments can put the saved title straight into text fields;
     * content follows the same rule below.
     */
    public String getFragmentTitle() {
        return TextUtils.isEmpty(title) ? "" : title;
    }

    public String getFragmentContent() {
        return TextUtils.isEmpty(content) ? "" : content;
    }
    /**
     * Adds the picker without a back-stack entry, so pressing back from it leaves the Activity
     * instead of emptying the container.
     */
    private void setDefaultFragment() {
        fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mSelectVideoFragment = new SelectVideoFragment();
        transaction.add(R.id.act_small_video, mSelectVideoFragment, "SelectVideoFragment");
        transaction.commit();
    }

    @Override
    public void toRecorderFragment(Fragment fragment) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        RecorderFragment recorderFragment = new RecorderFragment();
        String tag = fragment.getTag();
        if (tag.equals("SelectVideoFragment")) {
            transaction.hide(fragment);
            transaction.add(R.id.act_small_video, recorderFragment, "RecorderFragment");
            transaction.addToBackStack(null);
        } else {
            transaction
                    .remove(fragment)
                    .add(R.id.act_small_video, recorderFragment, "RecorderFragment");
        }
        transaction.commit();
    }

    @Override
    public void toSelectVideoFragment(Fragment fragment, String topic, String
            topicId, String title, String content) {
        if (TextUtils.isEmpty(topicName) && !TextUtils.isEmpty(topic)) {
            topicName = topic;
        }
        if (TextUtils.isEmpty(this.topicId) && !TextUtils.isEmpty(topicId)) {
            this.topicId = topicId;
        }
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
        }
        if (!TextUtils.isEmpty(content)) {
            this.content = content;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // When the caller is the release form, nothing happens if the picker is missing or being
        // removed; otherwise the form is removed in a back-stack step. Any other caller is simply
        // removed before the picker is shown again.
        if (mReleaseFragment != null && fragment == mReleaseFragment) {
            if (mSelectVideoFragment == null) {
                return;
            }
            if (mSelectVideoFragment.isRemoving()) {
                return;
            } else {
                transaction.remove(mReleaseFragment);
            }
            transaction.addToBackStack(null);
        } else {
            transaction.remove(fragment);
        }

        transaction.show(mSelectVideoFragment);
        transaction.commit();

    }

    @Override
    public void toTopicListFragment(Fragment fragment) {
        FragmentTransaction transaction = fm.beginTransaction();
        mTopicListFragment = new CircleFragment();
        transaction
                .hide(fragment)
                .add(R.id.act_small_video, mTopicListFragment, "CircleFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Only acts on a non-null fragment that is currently visible; a failing commit (for example
     * after state has been saved) is logged rather than thrown.
     */
    private void hideFragmeng(Fragment fragment) {
        if (fragment != null && fragment.isVisible()) {
            try {
                fm.beginTransaction().hide(fragment).commit();
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
    }

    @Override
    public void toOldPreVideoFragment(String videoPath, Fragment fragment) {
        hideFragmeng(fragment);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        PreVideoFragment mOldPreVideoFragment = PreVideoFragment.newInstance(videoPath, "");
        transaction
                .remove(fragment)
                .add(R.id.act_small_video, mOldPreVideoFragment, "PreVideoFragment")
                .commit();
    }

    @Override
    public void toReleaseFragment(String videoPath, Fragment fragment) {
        dismissPop();
        hideFragmeng(mVideoPerViewFragment);
        hideFragmeng(mSelectVideoFragment);
        //如果发布视频页面存在着隐藏 就重新打开一个 改变视频文件路径
        if (mReleaseFragment != null && mReleaseFragment.isHidden()) {
            // Builds a fresh release form with the new path in its "videoPath" argument rather
            // than updating the hidden one, replacing the field so later callbacks refer to the
            // new instance.
            try {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mReleaseFragment = new ReleaseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("videoPath", videoPath);
                mReleaseFragment.setArguments(bundle);
                transaction
                        .remove(fragment)
                        .add(R.id.act_small_video, mReleaseFragment, "ReleaseFragment")
                        .commit();
            } catch (Exception e) {
                Logger.e(e.toString());
            }

        } else {
            // Same transaction when no hidden form exists: the caller is removed and a new form is
            // added under the "ReleaseFragment" tag that onCreate uses on restore.
            try {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mReleaseFragment = new ReleaseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("videoPath", videoPath);
                mReleaseFragment.setArguments(bundle);
                transaction
                        .remove(fragment)
                        .add(R.id.act_small_video, mReleaseFragment, "ReleaseFragment")
                        .commit();
            } catch (Exception e) {
                Logger.e(e.toString());
            }

        }
    }

    @Override
    public void onSelectVideoBack() {
        if (mReleaseFragment != null) {
            getFragmentManager().popBackStack();
        } else {
            onfinish();
        }
    }

    @Override
    public void toVideoPerViewFragment(String videoPath, long videoLength, Fragment fragment) {
        String tag = fragment.getTag();
        if (tag.equals("SelectVideoFragment")) {
            mVideoPerViewFragment = VideoPerViewFragment.newInstance(videoPath,  getVideoLength(videoPath));
        } else {//录制视频
            mVideoPerViewFragment = VideoPerViewFragment.newInstance(videoPath,1);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The caller is hidden and the step is put on the back stack, so leaving the preview shows
        // the picker or recorder again.
        transaction.hide(fragment)
                .add(R.id.act_small_video, mVideoPerViewFragment, "VideoPerViewFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onfinish() {
        dismissActivity();
        finish();
    }

    @Override
    public void onDismissDialog() {
        dismissPop();
    }

    @Override
    public void onShowDialog(int tag) {
        this.tag = tag;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPopwindow();
            }
        });
    }

    @Override
    public void onDialogMax(int max) {
        if (tag == 0) {
            if (Lockmax > (max / 1000)) {
                mProgressBar.setMax(Lockmax);
            } else {
                Lockmax = max / 1000;
                mProgressBar.setMax(Lockmax);
            }
        } else {
            Lockmax = max;

            mProgressBar.setMax(Lockmax);
        }

    }

    @Override
    public void onProgressDialog(int progress) {
        if (tag == 0) {
            if (this.progress <= (progress / 100)) {
                this.progress = progress / 100;
            }
        } else {
            this.progress = progress;
        }
        Message message = new Message();
        message.what = 1;
        mHandler.sendMessage(message);

    }

    /**
     * Built with the no-argument constructor while the Activity is constructed on the main thread,
     * so messages are handled there and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Percentage = progress / Lockmax * 100, truncated, e.g. 20 / 45 gives 44.4 and shows
            // 44. Mode 0 uses the first label; other modes switch the text to black and use the
            // second label.
            if (msg.what == 1) {
                if (tag == 0) {
                    mProgressBar.setProgress(progress);
                    float v = ((float) progress / Lockmax) * 100;
                    bar_text.setText("已经压缩：" + (int) v + "％");
                } else {
                    mProgressBar.setProgress(progress);
                    float v = ((float) progress / Lockmax) * 100;
                    bar_text.setTextColor(Color.BLACK);
                    bar_text.setText("已经上传：" + (int) v + "％");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void dismissActivity() {
        this.finish();
    }

    /**
     * Posts a form with key "sizeLimitForAndroid" and defaultValue "10,15,30" and reads back
     * dataSet.value. The three limit fields are written on the network callback thread whenever
     * the answer arrives.
     */
    public void getSizeLimit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                client = OkHttpClientProvider.getOkHttpClient();
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                builder.addFormDataPart("key", "sizeLimitForAndroid");
                builder.addFormDataPart("defaultValue", "10,15,30");
                MultipartBody build1 = builder.build();
                final Request request = new Request.Builder()
                        .url("http://www.app.example:80/api/v1/common/sysParameter.json")
                        .post(build1)
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e("IOException", e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String s = response.body().string();
                        // The body is read before the status check so the error text can be put
                        // into the logged IOException; a failed status leaves the limits at their
                        // defaults.
                        if (!response.isSuccessful()) {
                            onFailure(call, new IOException(response.code() + " " + s));
                            return;
                        }
                        JsonObject jsonObject = new JsonParser().parse(s).getAsJsonObject();
                        JsonObject dataSet = jsonObject.getAsJsonObject("dataSet");
                        String value = dataSet == null ? null : dataSet.get("value").getAsString();
                        // The limits change only when the value has at least three comma-separated
                        // parts, e.g. "12,6,40" sets X86MIX 12, R7MIN 6, R7MIX 40. Extra parts are
                        // ignored.
                        if (!TextUtils.isEmpty(value) && value.split(",").length >= 3) {
                            String[] split = value.split(",");
                            X86MIX = Integer.parseInt(split[0]);
                            R7MIN = Integer.parseInt(split[1]);
                            R7MIX = Integer.parseInt(split[2]);

                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread and acts only while the popup is showing: it stops the preview
     * fragment's running ffmpeg processes and resets both counters before dismissing.
     */
    private void dismissPop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null && popupWindow.isShowing()) {
                    if (mVideoPerViewFragment != null) {
                        mVideoPerViewFragment.ffmpeg.killRunningProcesses();
                    }
                    Lockmax = 0;
                    progress = 0;
                    popupWindow.dismiss();
                }
            }
        });

    }

    /**
     * Hides the soft keyboard first so the full-screen popup is not covered, then inflates fresh
     * views each time; mProgressBar and bar_text are reassigned here and used by the max, progress
     * and handler code.
     */
    private void showPopwindow() {
        InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputmanger != null) {
            inputmanger.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        popView = LayoutInflater.from(this).inflate(R.layout.upload_dialog, null);
        mProgressBar = (ProgressBar) popView.findViewById(R.id.pb_compression_load);
        bar_text = (TextView) popView.findViewById(R.id.tv_compression);
        ImageView dialog_back = (ImageView) popView.findViewById(R.id.dialog_back);
        // The back arrow cancels the work: it stops the ffmpeg processes, restarts preview
        // playback, clears the counters and closes the popup.
        dialog_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVideoPerViewFragment != null) {
                    mVideoPerViewFragment.ffmpeg.killRunningProcesses();
                    mVideoPerViewFragment.vv_per_video.start();
                    Logger.e("killRunningProcesses");
                }
                progress = 0;
                Lockmax = 0;
                popupWindow.dismiss();

            }
        });

        // Consumes the back key while the popup is showing, stopping processes, restarting preview
        // playback and clearing counters; the listener itself does not dismiss the popup.
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.e("keyCode00000" + event.getKeyCode() + "//" + KeyEvent.KEYCODE_BACK);
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {

                    Lockmax = 0;
                    progress = 0;
                    if (mVideoPerViewFragment != null) {
                        mVideoPerViewFragment.ffmpeg.killRunningProcesses();
                        mVideoPerViewFragment.vv_per_video.start();
                        Logger.e("killRunningProcesses");
                    }

                    return true;
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(popView, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns the duration metadata in milliseconds, or 0 when the file cannot be opened or the
     * value is missing or not a number; the retriever is released in every case.
     */
    private long getVideoLength(String videoPath) {
        long duration = 0;
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(videoPath);
            String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(time);
        } catch (Exception e) {
            Log.e("88889999", e.toString());
        } finally {
            try {
                retr.release();
            } catch (IOException e) {
                Log.e("88889999", e.toString());
            }
        }
        return duration;
    }

    /**
     * Splits milliseconds into days, hours, minutes, seconds and remainder and returns zero-padded
     * "mm : ss ", e.g. 125340 ms gives minute 2 and second 5, so "02 : 05 ". Hours and days are
     * dropped from the text, so 3725000 ms (1 h 2 min 5 s) also gives "02 : 05 ".
     */
    private String formatTime(long ms) {

        long ss = 1000;

        long mi = ss * 60;

        long hh = mi * 60;

        long dd = hh * 24;



        long day = ms / dd;

        long hour = (ms - day * dd) / hh;

        long minute = (ms - day * dd - hour * hh) / mi;

        long second = (ms - day * dd - hour * hh - minute * mi) / ss;

        long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;



        String strMinute = minute < 10 ? "0" + minute : "" + minute;//分钟

        String strSecond = second < 10 ? "0" + second : "" + second;//秒

        String strMilliSecond = milliSecond < 10 ? "0" + milliSecond : "" + milliSecond;//毫秒

        return strMinute + " : " + strSecond + " ";

    }
    @Override
    public void onBackPressed() {
        if (mReleaseFragment != null && mReleaseFragment.isVisible()) {
            hideFragmeng(mSelectVideoFragment);
            hideFragmeng(getFragmentManager().findFragmentByTag("CircleFragment"));
            mReleaseFragment.showPopExit();
        } else if(popupWindow != null && popupWindow.isShowing()){
            dismissPop();
            mVideoPerViewFragment.vv_per_video.start();
        }else {
            super.onBackPressed();
        }

    }
}
