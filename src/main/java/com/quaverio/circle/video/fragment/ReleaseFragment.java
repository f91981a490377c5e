/*
 * Builds the screen for publishing a short-video post: the user picks a video, writes text under a
 * weighted length limit and chooses a circle topic, then the video and its cover frame go to OSS
 * and a multipart form carrying their URLs is posted to the backend. onAttach and onCreate pull
 * the user id, topic, draft text, OSS client and video path from the hosting activity, the
 * application and the fragment arguments, and onCreateView puts them back into the views.
 * Navigation to video selection, preview and the topic list goes through the activity when it
 * implements SelectVideoFragment.selsctVideoState, which also owns the progress dialog. Publishing
 * runs postVideo, uploadSmallVideo2OSS and uploadVideoPost in that order, each started from the
 * previous step's success. It ends by emitting a React Native event and finishing the activity,
 * while the cover URL comes from a separate upload started whenever a video is set.
 */
package com.quaverio.circle.video.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.ApplicationHolder;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.quaverio.MainApplication;
import com.quaverio.R;
import com.quaverio.newcircle.video.SmallVideoActivity;
import com.quaverio.newcircle.video.view.SelectVideoFragment;
import com.quaverio.newcircle.video.view.VideoPerViewFragment;
import com.quaverio.utils.FileUtil;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;
import com.reactnativenavigation.NavigationApplication;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 创建分享视频页面帖子
 */

public class ReleaseFragment extends Fragment implements View.OnClickListener, CircleFragment.OnVideoTopicClickListener, VideoPerViewFragment.OnVideoDeleteClickListener , SmallVideoActivity.SelsctVideoChangeListener {

    private String TAG = "ReleaseFragment";
    /**
     * Shared OSS client taken from MainApplication; it may still be null right after onCreate, so
     * both upload methods fetch it again before use.
     */
    private OSS oss;
    private TextView release_tv_topic, tv_back;
    // 选择圈子话题
    private LinearLayout release_ll_choose_topic;
    /**
     * videoPath is the local video file, empty or null when none is chosen; videoCoverUrl and
     * ossVideoUrl are filled by OSS success callbacks and read when the post form is built.
     */
    private String groupName, informationType = "racerVideo", informationGroupIds, videoPath, userID, videoCoverUrl = "",ossVideoUrl;

    private ImageView release_iv_video_logo, release_iv_preview;
    private Uri uri, photoUri;
    private View popView;
    private ProgressDialog progressDialog;
    private OSSCredentialProvider credentialProvider;
    private ClientConfiguration conf;
    private static String securityToken = "";
    private static final String endpoint = "http://oss-cn-hangzhou.aliyuncs.com";
    private static String accessKeyId = "", accessKeySecret = "";
    private long expiration;
    private String expireDate;
    private OkHttpClient client;
    private MainApplication mMainApplication;
    /**
     * Pixel size of the cover thumbnail bitmap, sent as the post's image width and height.
     */
    private double videoHeight, videoWidth;
    private ReactContext reactContext;
    /**
     * Event name emitted to the JavaScript side after the backend accepts the post.
     */
    private String eventName = "momentPostSuccess";
    private EditText editTextContent;
    private ReactInstanceManager mReactInstanceManager;
    private TextView next;
    private String editContent;
    /**
     * Width divided by height of the thumbnail, rounded to two decimals in setThumbnailAndRatio.
     */
    private double aspectRatio;
    private File imageFile;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only warns; the view is still built without a network.
        if (!checkNet()) {
            ToastUtils.showToast(getActivity(), "无法访问网络，请检查网络连接！");
        }
        View view = inflater.inflate(R.layout.activity_release, container, false);
        LinearLayout release_head = (LinearLayout) view.findViewById(R.id.release_head);
        TextView head_text = (TextView) release_head.findViewById(R.id.tv_head_text);
        head_text.setText("发布小视频");
        next = (TextView) release_head.findViewById(R.id.text_next);
        next.setText("完成");
        next.setOnClickListener(this);
        release_head.findViewById(R.id.tv_back).setVisibility(View.GONE);
        ImageView img_back = (ImageView) release_head.findViewById(R.id.img_back);
        img_back.setOnClickListener(this);
        release_tv_topic = (TextView) view.findViewById(R.id.release_tv_topic);

        editTextContent = (EditText) view.findViewById(R.id.release_et_content);
        // The filter caps the text by weighted length (see filter), and the watcher re-evaluates
        // the colour of the finish button after every edit.
        editTextContent.setFilters(new InputFilter[]{filter});
        editTextContent.addTextChangedListener(mTextWatcher);
        release_ll_choose_topic = (LinearLayout) view.findViewById(R.id.release_ll_choose_topic);
        release_ll_choose_topic.setOnClickListener(this);
        release_iv_video_logo = (ImageView) view.findViewById(R.id.release_iv_video_logo);
        release_iv_video_logo.setOnClickListener(this);
        release_iv_preview = (ImageView) view.findViewById(R.id.release_iv_preview);
        release_iv_preview.setOnClickListener(this);
        // videoPath was read from the arguments in onCreate, which runs before this method, so a
        // video passed in gets its thumbnail and cover upload here.
        setThumbnailAndRatio(videoPath);

        // The topic name is shown only when a topic id is also present, because the id is what
        // postVideo checks and sends.
        if(!TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(informationGroupIds)){
            release_tv_topic.setText(groupName);
        }
        if(!TextUtils.isEmpty(editContent)){
            editTextContent.setText(editContent);
        }

        return view;
    }



    /**
     * Shows the video's thumbnail, records its size and aspect ratio, and starts the cover upload
     * whose URL the post form uses later; with no path it only hides the preview button.
     */
    private void setThumbnailAndRatio(String videoPath) {
        if(TextUtils.isEmpty(videoPath)){
            release_iv_preview.setVisibility(View.INVISIBLE);
            return;
        }
        Bitmap imgBitmap = FileUtil.getVideoThumbnail(videoPath);

        release_iv_video_logo.setImageBitmap(imgBitmap);
        videoHeight = imgBitmap.getHeight();
        videoWidth = imgBitmap.getWidth();
        // Example: a 720 x 1280 thumbnail gives 0.5625, which rounds half up at two places to
        // 0.56.
        aspectRatio = new BigDecimal(videoWidth /videoHeight).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // The thumbnail is written to a file and uploaded with type "videoCover", so the success
        // callback stores its URL and deletes that file.
        uploadImageToOSS(FileUtil.saveBitmapFile(imgBitmap), "videoCover");
    }

    /**
     * Reports false when there is no active network at all, otherwise whether the active network
     * is available.
     */
    private boolean checkNet() {
        ConnectivityManager cwjManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cwjManager.getActiveNetworkInfo() != null ? cwjManager.getActiveNetworkInfo().isAvailable() : false;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainApplication = (MainApplication) ApplicationHolder.getApplication();
        // onAttach has already run by now, so userID is set when the token request below needs it.
        oss = mMainApplication.getOss();

        if (oss == null) {
            // Asks the application to obtain a token; the client is looked up again when an upload
            // begins.
            mMainApplication.getToken(1, userID);
        }

        try {
            // A missing arguments bundle throws here and is only logged, leaving videoPath unset.
            Bundle bundle = getArguments();
            videoPath = bundle.getString("videoPath");
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        // May be null if React Native has not finished starting; sendEvent uses it later as is.
        reactContext = mReactInstanceManager.getCurrentReactContext();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any popup left open, for example the photo-source chooser after returning from
        // the camera or gallery.
        dismissPop();
    }




    /**
     * Reads only the image header, so no pixels are allocated; returns width then height.
     */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        /**
         * 最关键在此，把options.inJustDecodeBounds = true;
         * 这里再decodeFile()，返回的bitmap为空，但此时调用options.outHeight时，已经包含了图片的高了
         */
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options); // 此时返回bitmap为空
        /**
         *options.outHeight为原始图片的高
         */
        return new int[]{options.outWidth, options.outHeight};
    }

    @Override
    public void onClick(View view) {
        // Only the gallery branch below uses this intent.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Most branches hide the soft keyboard first so it does not cover the popup or the next
        // screen.
        InputMethodManager imm  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {
            case R.id.img_back: // 点击返回按钮
                if(imm != null){
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                }
                showPopExit();
                break;
            case R.id.item_choose_camera:// 调用相机
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ContentValues values = new ContentValues();
                    // An empty MediaStore row is inserted to get a URI for the camera to write the
                    // photo into; onActivityResult later turns it back into a file path.
                    photoUri = getActivity().
                            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(captureIntent, CODE_CAMERA);
                } else {
                    Toast.makeText(getActivity(), "存储错误", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.item_choose_img: // 选择图片
                intent.setType("image/*");
                intent.putExtra("return-data", true);
                startActivityForResult(intent, CODE_PHOTOS);
                break;
            case R.id.item_choose_cancel: // 关闭弹出窗口
                closePop();
                break;
            // Publishing starts the upload chain; see postVideo.
            case R.id.text_next:// 发布视频
                if(imm != null){
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                }
                postVideo(); // 上传小视频并发布帖子
                break;
            case R.id.release_ll_choose_topic: // 选择圈子话题
                if(imm != null){
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                }
                if(checkNet()){
                    // Navigation happens only when the host activity implements the state
                    // interface; otherwise the click does nothing.
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).toTopicListFragment(this);
                    }
                }else{
                    ToastUtils.showToast(getActivity(), "当前无网络服务，不能选择圈子，请检查网络！");
                }
                break;
            case R.id.threebut_cancel: // 弹出窗口点击取消
                closePop();
                break;
            case R.id.threebut_ok: // 弹出窗口点击确定
                // Confirming the exit popup closes the whole activity and drops any unsent post.
                getActivity().finish();
                break;
            case R.id.release_iv_preview: // 选择视频或切换到预览页面
                if(imm != null){
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                }
                // With no video the user is sent to video selection, and the current topic and
                // typed text go along so they survive the switch; with a video the preview screen
                // is opened instead.
                if(TextUtils.isEmpty(videoPath)){
                    String editMsg = editTextContent.getText().toString().trim();
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).toSelectVideoFragment(this, groupName, informationGroupIds,"",editMsg);
                    }
                }else{
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).toVideoPerViewFragment(videoPath, 1L, this);
                    }
                }
                break;
            case R.id.release_iv_video_logo: // 选择视频或切换到预览页面
                // Same routing as the preview button, without hiding the keyboard first.
                if(TextUtils.isEmpty(videoPath)){
                    String editMsg = editTextContent.getText().toString().trim();
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).toSelectVideoFragment(this, groupName, informationGroupIds,"", editMsg);
                    }
                }else{
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).toVideoPerViewFragment(videoPath, 1L, this);
                    }
                }
                break;
        }
    }

    /**
     * Hides the keyboard and dismisses whichever popup is currently held in popupWindow.
     */
    private void closePop() {
        InputMethodManager imm  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Holds the most recently shown popup, either the exit confirmation or the photo-source
     * chooser, so one field serves dismissPop, closePop and onDestroy.
     */
    private PopupWindow popupWindow;

    /**
     * Shows a centred confirmation asking whether to abandon the post; its cancel and ok buttons
     * are routed through onClick to closePop and to finishing the activity.
     */
    public void showPopExit() {
        popView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_pager_three, null);
        TextView threetv_des = (TextView) popView.findViewById(R.id.threetv_des);
        threetv_des.setText("放弃保存吗？");
        popView.findViewById(R.id.rl_dialog_centent_ok).setBackgroundColor(Color.TRANSPARENT);
        popView.findViewById(R.id.threebut_cancel).setOnClickListener(this);
        popView.findViewById(R.id.threebut_ok).setOnClickListener(this);
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.e(v.getId() + keyCode + event.toString());
                // The popup is focusable, so key events reach this view and the back key closes
                // the popup instead of leaving the screen.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(popView, Gravity.CENTER, 0, 0);

    }

    /**
     * Runs before onCreate, so the user id, topic and draft text from SmallVideoActivity are in
     * place for the token request and for onCreateView; another host type makes the cast throw,
     * which is only logged.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            userID = ((SmallVideoActivity) activity).getuserID();
            groupName = ((SmallVideoActivity) activity).getTopicName();
            informationGroupIds = ((SmallVideoActivity) activity).getTopicId();
            editContent = ((SmallVideoActivity) activity).getFragmentContent();
        } catch (Exception e) {
            Logger.e(e.toString());
        }

    }


    /**
     * Checks run in order and stop at the first failure, each with its own toast: text or video
     * required, then a topic id, then a video file, so a post without a video never leaves this
     * method.
     */
    private void postVideo() {
        String editMsg = editTextContent.getText().toString().trim();
        if(TextUtils.isEmpty(editMsg) && TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast(getActivity(), "必须选择视频或者输入内容");
            return;
        }

        if (TextUtils.isEmpty(informationGroupIds)) {
           ToastUtils.showToast(getActivity(), "圈子为空");
            return;
        }

        if (TextUtils.isEmpty(videoPath)) {
           ToastUtils.showToast(getActivity(), "视频文件不能为空");
            return;
        }

        // The progress dialog is opened before the upload so the progress callbacks have something
        // to update.
        if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
            try {
                ((SelectVideoFragment.selsctVideoState) getActivity()).onShowDialog(1);
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }

        // The title argument is empty; the form always sends a single space as its title.
        uploadSmallVideo2OSS("", editMsg);
    }

    /**
     * Builds and sends the backend post once the video URL is known; runs on the OSS callback
     * thread and returns early, sending nothing, when userID is null.
     */
    private void uploadVideoPost(String title, String editMsg) {
        if (client == null) {
            client = OkHttpClientProvider.getOkHttpClient();
        }

        if (userID == null) {
            Log.e("userID", "userID is null++");
            return;
        }
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // With no video every media field is sent as an empty string, otherwise the dimensions,
        // URLs and ratio are filled in.
        if (TextUtils.isEmpty(videoPath)) {
            requestBody.addFormDataPart("imageWidth", "");
            requestBody.addFormDataPart("imageHeight", "");
            requestBody.addFormDataPart("videoUrl", "");
            requestBody.addFormDataPart("image", "");
            requestBody.addFormDataPart("videoCover", "");
            requestBody.addFormDataPart("aspectRatio", "");
        } else {
            // Dimensions are truncated to integers, so 720.0 becomes "720".
            requestBody.addFormDataPart("imageWidth", (int) videoWidth+"");
            requestBody.addFormDataPart("imageHeight", (int) videoHeight+"");
            requestBody.addFormDataPart("videoUrl", ossVideoUrl);
            // The cover URL is sent twice, as "image" and "videoCover"; it stays empty if the
            // cover upload has not succeeded yet.
            requestBody.addFormDataPart("image", videoCoverUrl);
            requestBody.addFormDataPart("videoCover", videoCoverUrl);
            requestBody.addFormDataPart("aspectRatio", aspectRatio+"");
        }

        requestBody.addFormDataPart("userId", userID);
        requestBody.addFormDataPart("title", " ");
        requestBody.addFormDataPart("informationType", informationType);
        requestBody.addFormDataPart("brief", editMsg);
        requestBody.addFormDataPart("informationGroupIds", informationGroupIds);

        Logger.e(userID+"//"+title+"//"+videoWidth+"//"+informationType+"//"+videoHeight+"//"+informationGroupIds+
                "//"+videoCoverUrl);


        MultipartBody body = requestBody.build();
        Request request = new Request.Builder().url("http://www.app-backend.example:80/api/v1/information/add.json").post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("帖子上传失败");

                if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                    ((SelectVideoFragment.selsctVideoState) getActivity()).onDismissDialog();
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Logging reads the body, and an OkHttp body can be consumed only once, so nothing
                // later reads it again.
                Logger.e("帖子上传:" + response.body().string());
                if (!response.isSuccessful()) {
                    // A non-success status is routed through onFailure so the dialog is dismissed
                    // in one place.
                    onFailure(call, new IOException("帖子上传:" + response.code()));
                    return;
                }
                // Only videos under a path containing the app's cache folder name are deleted;
                // files chosen from elsewhere are kept.
                if (videoPath.contains("QuaveRio_cache")) {
                    FileUtil.deleteFile(videoPath);
                }
                WritableMap params = Arguments.createMap();
                params.putString("android", "android");
                // sendEvent also finishes the activity, so the dialog dismissal below runs against
                // an activity that is already finishing.
                sendEvent(reactContext, eventName, params);

                if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                    ((SelectVideoFragment.selsctVideoState) getActivity()).onDismissDialog();
                }


            }
        });

    }

    /**
     * Uploads the video file to the fixed bucket, driving the host's progress dialog, and on
     * success continues with uploadVideoPost.
     */
    private void uploadSmallVideo2OSS(String title, String editMessage) {
        // The key joins userID and the current time with no separator, for example user 42 at
        // 1700000000000 gives ossUserUpload/VideoFile/421700000000000.mp4.
        String objectVideoKey = "ossUserUpload" + "/" + "VideoFile" + "/" + userID + System.currentTimeMillis() + ".mp4";

        PutObjectRequest uploadSmallVideo = new PutObjectRequest("hiracerapp", objectVideoKey, videoPath);
        uploadSmallVideo.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Each progress callback resets the dialog maximum to the total size and sets the
                // current size, both cast to int.
                if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                    try {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).onDialogMax((int)totalSize);
                        ((SelectVideoFragment.selsctVideoState) getActivity()).onProgressDialog((int)currentSize);
                    } catch (Exception e) {
                        Logger.e(e.toString());
                    }
                }
            }
        });

        if(oss == null){
            oss = mMainApplication.getOss();
        }
        // Without the client (its token still being fetched) nothing is uploaded, as on a failure.
        if (oss == null) {
            if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                ((SelectVideoFragment.selsctVideoState) getActivity()).onDismissDialog();
            }
            return;
        }

        oss.asyncPutObject(uploadSmallVideo, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Logger.e("小视频上传成功");
                // Builds the public URL for the uploaded key; an empty result means no post is
                // sent.
                ossVideoUrl = oss.presignPublicObjectURL("hiracerapp", objectVideoKey);
                if (!TextUtils.isEmpty(ossVideoUrl)) {
                    try {
                        // Exceptions from building or sending the post are logged here rather than
                        // reaching the OSS callback.
                        uploadVideoPost(title, editMessage);
                    } catch (Exception e) {
                        Logger.e(e.toString());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // A failed upload only closes the dialog and logs; the post is not sent.
                if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                    ((SelectVideoFragment.selsctVideoState) getActivity()).onDismissDialog();
                }
                Log.e("上传失败", "clientException::" + clientException + serviceException);
            }
        });
    }

    /**
     * Request codes that tell camera results from gallery results in onActivityResult.
     */
    int CODE_CAMERA = 113, CODE_PHOTOS = 112;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chooser popup is closed for every result, even a cancelled one.
        closePop();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CODE_PHOTOS) {
                // Gallery result: the content URI is resolved to a file path before compression.
                uri = data.getData();
                String filePath = FileUtil.getImageAbsolutePath(getActivity(), uri);
                final File file = new File(filePath);
                // Files above 256 KB, that is 262144 bytes, are compressed with Luban first; if
                // compression fails the original file is uploaded instead.
                if (file.length() > 256 * 1024) {
                    Luban.get(getActivity())
                            .load(file)
                            .putGear(Luban.THIRD_GEAR)
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(File file) {
                                    uploadImageToOSS(file, "image");
                                    Log.e("压缩成功", "上传压缩图");
                                }

                                @Override
                                public void onError(Throwable e) {
                                    uploadImageToOSS(file, "image");
                                    Log.e("压缩失败", "上传原图");
                                }
                            }).launch();
                } else {
                    uploadImageToOSS(file, "image");
                }
            }

            if (CODE_CAMERA == requestCode) {
                // Camera result: the photo was written to photoUri, set when the camera was
                // launched from onClick.
                Log.e("1111", "uri" + photoUri.toString());
                String imgPath = getRealPathFromUri(getActivity(), photoUri);
                // A missing path makes the File constructor throw; the exception is only logged.
                try {
                    imageFile = new File(imgPath);
                    if (imageFile.length() > 256 * 1024) {
                        Luban.get(getActivity())
                                .load(imageFile)
                                .putGear(Luban.THIRD_GEAR)
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        uploadImageToOSS(file, "image");
                                        Log.e("压缩成功", "上传压缩图");
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        uploadImageToOSS(imageFile, "image");
                                        Log.e("压缩失败", "上传原图");
                                    }
                                }).launch();
                    } else {
                        uploadImageToOSS(imageFile, "image");
                    }
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }
        } else {
            ToastUtils.showToast(getActivity(), "获取失败");
        }

    }

    /**
     * Uploads a local image to the fixed bucket under ossUserUpload/ImageFile/userID/time.jpg;
     * only the "videoCover" type records a URL, other types just log the ETag.
     */
    private void uploadImageToOSS(final File file, final String imageType) {
        String objectImgKey = "ossUserUpload" + "/" + "ImageFile" + "/" + userID + "/" + System.currentTimeMillis() + ".jpg";

        PutObjectRequest uploadImageFile = new PutObjectRequest("hiracerapp", objectImgKey, file.getPath());
        uploadImageFile.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {

            }
        });

        if (oss == null) {
            oss = mMainApplication.getOss();
        }
        // Without the client (its token still being fetched) the cover is not uploaded, and the
        // post goes without it.
        if (oss == null) {
            return;
        }
        oss.asyncPutObject(uploadImageFile, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.e("getETag", result.getETag());
                if (imageType.equals("videoCover")) {
                    // This URL is what uploadVideoPost sends as the cover, and the local thumbnail
                    // file is deleted once it is uploaded.
                    videoCoverUrl = oss.presignPublicObjectURL("hiracerapp", objectImgKey);
                    FileUtil.deleteFile(file.getPath());
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                Log.e("上传失败", "clientException" + clientException + serviceException);
            }
        });
    }

    @Override
    public void onVideoTopic(String groupName, String informationGroupIds) {
        this.groupName = groupName;
        this.informationGroupIds = informationGroupIds;
        release_tv_topic.setText(groupName);
        setTextBackground();
    }

    /**
     * Colours the finish button yellow when both a topic id and a video are present and white
     * otherwise, as a cue that posting can succeed.
     */
    private void setTextBackground() {
        if(!TextUtils.isEmpty(informationGroupIds) && !TextUtils.isEmpty(videoPath)){
            next.setTextColor(Color.parseColor("#e6b31c"));
            Log.e("next", "   YELLOW");
        }else{
            next.setTextColor(Color.parseColor("#ffffff"));
            Log.e("next", "   WHITE");
        }
        next.setText("完成");
    }

    // 通知RN界面
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        Logger.e("发送事件");
        // Emits the event to JavaScript through the app event emitter so the React Native side can
        // react to the new post.
        reactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
        // Null once the user has left the screen.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Dismisses the current popup only if it is showing; used by onResume and the chooser's
     * outside view.
     */
    private void dismissPop() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Shows the bottom popup for taking a photo or picking one from the gallery; its buttons are
     * routed through onClick.
     */
    private void showPopwindow() {
        InputMethodManager imm  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }

        popView = LayoutInflater.from(getActivity()).inflate(R.layout.item_pop, null);
        popView.findViewById(R.id.quit_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPop();
            }
        });
        Button item_choose_camera;
        Button item_choose_img;
        Button item_choose_cancel;
        item_choose_camera = (Button) popView.findViewById(R.id.item_choose_camera);
        item_choose_img = (Button) popView.findViewById(R.id.item_choose_img);
        item_choose_cancel = (Button) popView.findViewById(R.id.item_choose_cancel);
        item_choose_cancel.setOnClickListener(this);
        item_choose_camera.setOnClickListener(this);
        item_choose_img.setOnClickListener(this);

        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Returns the file path stored in the MediaStore DATA column for the URI's first row; the
     * cursor is closed in finally even if the query or lookup throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onVideoDelete() {
       videoPath = "";
        setTextBackground();
        // View changes are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                release_iv_video_logo.setImageDrawable(getResources().getDrawable(R.drawable.group));
                release_iv_preview.setVisibility(View.INVISIBLE);
            }
        });
    }
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whether the fragment is hidden.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
    }

    @Override
    public void onVideoChange(String videoPath) {
        Logger.e(videoPath+"老的布局新的视频文件");
        this.videoPath = videoPath;
        setThumbnailAndRatio(videoPath);

        if (release_iv_preview.getVisibility() == View.INVISIBLE) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    release_iv_preview.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * Weighted length limit used by filter, where ASCII characters count 1 and all others count 2.
     */
    private int maxLen = 400;
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the topic and the video decide the colour, but it is refreshed after every
            // edit.
            setTextBackground();
        }
    };

    // 限制输入长度：ASCII 字符算 1 位，其他字符算 2 位
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            int dindex = 0;
            int count = 0;
            // Weighs the text already in the field, stopping once the limit is passed.
            while (count <= maxLen && dindex < dest.length()) {
                char c = dest.charAt(dindex++);
                if (c < 128) {
                    count = count + 1;
                } else {
                    count = count + 2;
                }
            }

            if (count > maxLen) {
                Log.e("111","111");
                return dest.subSequence(0, dindex-1);
            }

            // Continues the same count over the inserted text and keeps only the characters that
            // fit.
            int sindex = 0;
            while (count <= maxLen && sindex < source.length()) {
                char c = source.charAt(sindex++);
                if (c < 128) {
                    count = count + 1;
                } else {
                    count = count + 2;
                }
            }

            // Example: with 398 units already present, inserting "ab" plus one non-ASCII character
            // reaches 399, 400, then 402, so sindex steps back from 3 to 2 and only "ab" is kept,
            // with a toast.
            if (count > maxLen) {
                sindex--;
                ToastUtils.showToast(getActivity(), "字数超过限制");
            }

            return source.subSequence(0, sindex);
        }
    };

}
