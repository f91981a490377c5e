/*
 * Builds and publishes a picture post: the user types text, picks up to nine gallery images, can
 * prune them in a preview, and chooses a topic. Each new selection is compressed in the background
 * into comperssList, where every entry keeps its original position as an index. Tapping done
 * uploads every compressed file to OSS in parallel and records a presigned URL for each in
 * uploadPath. When the last upload succeeds, uploadPost sends one multipart form with the text,
 * topic, cover size and picture URLs, then emits a React Native event and finishes. Uploads can
 * only start once compression has produced one entry per picked photo, and isShowing blocks a
 * second round while one is running.
 */
package com.quaverio.newcircle.picture;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.gson.Gson;
import com.quaverio.MainApplication;
import com.quaverio.R;
import com.quaverio.circle.BaseCircleActivity;
import com.quaverio.newcircle.video.bean.UpLoadOssPathBean;
import com.quaverio.utils.ToastUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.orhanobut.logger.Logger;
import com.reactnativenavigation.NavigationApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.PhotoPreview;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PhotosPostActivity extends BaseCircleActivity implements View.OnClickListener {

    /**
     * Limit in counting units used by filter: an ASCII character costs 1 and any other character
     * costs 2, so the box holds 400 ASCII or 200 non-ASCII characters.
     */
    private final int maxLen = 400;
    private MainApplication mMainApplication;
    private String imgWide;
    private String imgHigh;
    private View popView;
    private PopupWindow popupWindow;
    private EditText et_content_photos;
    private String content;
    private TextView tv_done;
    private RecyclerView recyclerView;
    private ImgRecyclerAdapter myAdapter;
    private OSSCredentialProvider credentialProvider;
    private OSSClient oss;
    private OSSAsyncTask task;
    /**
     * One entry per picture in the current upload round, holding the local path, the presigned OSS
     * URL and the index as a string; uploadImg rebuilds it and uploadPost reads it.
     */
    private List<UpLoadOssPathBean> uploadPath;
    private LinearLayout activity_release;
    /**
     * Current selection in display order, each paired with its position index; its size is the
     * number of pictures the post must contain.
     */
    private ArrayList<UploadImageInfo> photos;
    private List<LocalMedia> photo_media;
    private Gson gson;

    private String eventName = "momentPostSuccess";
    private String expireDate;
    private LinearLayout ll_choose_topic_photos;
    private TextView tv_topic_photos;

    private Map<String, String> params = new HashMap<>();
    private String userId;
    private OkHttpClient client;
    private ClientConfiguration conf;
    private ArrayList<String> perViewList;
    private String topicId;
    private String topicName;
    /**
     * Files to upload, filled by ComperssImages callbacks that may finish in any order, so entry
     * order can differ from photos and the carried index is what identifies each picture.
     */
    private ArrayList<UploadImageInfo> comperssList;
    private ReactContext reactContext;
    private AlertDialog dialog;
    private ReactInstanceManager mReactInstanceManager;
    private View view;
    private File file;
    /**
     * Local path of the picture whose index is 0; uploadPost reads its pixel size for the cover.
     */
    private String imagePaths;
    private LocalMedia mLocalMedia;
    private String TABLE_CATALYST = "catalystLocalStorage";
    /**
     * True from the moment an upload round starts until a failure clears it; onClick refuses a new
     * round while it is set.
     */
    private boolean isShowing = false;
    private InputFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainApplication = (MainApplication) this.getApplication();
        userId = mMainApplication.getUserIdforSQL();
        oss = mMainApplication.getOss();
        Logger.e(userId + " : userId");
        // When the application has no OSS client yet it is asked for a token; uploadimg2OSS
        // fetches the client again later, because it may only exist by then.
        if (oss == null) {
            mMainApplication.getToken(1, userId);
        } else {
            Logger.e("OSS 存在");
        }
        setContentView(R.layout.fragment_photos_content);

        activity_release = (LinearLayout) findViewById(R.id.activity_release);
        client = OkHttpClientProvider.getOkHttpClient();
        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        // Captured once here; sendEvent later emits through this context.
        reactContext = mReactInstanceManager.getCurrentReactContext();
        String groupIdAndName = getIntent().getStringExtra("groupIdAndName");
        uploadPath = new ArrayList<>();
        gson = new Gson();
        recyclerView = (RecyclerView) findViewById(R.id.rl_pre_img);
        tv_topic_photos = (TextView) findViewById(R.id.tv_topic_photos);
        et_content_photos = (EditText) findViewById(R.id.et_content_photos);
        // filter is assigned in the instance initializer, which runs when the object is
        // constructed and therefore before onCreate, so it is already set here.
        et_content_photos.setFilters(new InputFilter[]{filter});
        et_content_photos.addTextChangedListener(mTextWatcher);
        findViewById(R.id.iv_photos_back).setOnClickListener(this);
        tv_done = (TextView) findViewById(R.id.tv_done);
        tv_done.setOnClickListener(this);
        ll_choose_topic_photos = (LinearLayout) findViewById(R.id.ll_choose_topic_photos);
        ll_choose_topic_photos.setOnClickListener(this);
        /*图片多选  recyclerView*/
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Thumbnails are laid out in a grid of four columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        perViewList = new ArrayList<>();
        photos = new ArrayList<>();
        initDialog();

        view = LayoutInflater.from(this).inflate(R.layout.loading_bar_gif, null);
        /*recyclerImg*/
        myAdapter = new ImgRecyclerAdapter(this, perViewList);
        myAdapter.setOnItemClickListener(new ImgRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onPositiClick(int position) {
                // A tap on a position that holds a picture opens the preview with deletion enabled
                // (request 888). A tap on the slot at photos.size(), or any tap while nothing is
                // picked, opens the gallery for up to nine images (request 188). onActivityResult
                // handles both results.
                if (position != photos.size() && photos.size() != 0) {
                    try {
                        PhotoPreview.builder().setPhotos(perViewList)
                                .setCurrentItem(position)
                                .setShowDeleteButton(true)
                                .start(PhotosPostActivity.this, 888);
                    }catch (Exception e){
                        Logger.e(e.toString());
                    }
                } else {
                    PictureSelector.create(PhotosPostActivity.this)
                            .openGallery(PictureMimeType.ofImage())// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                            .theme(R.style.picture_QQ_style)// 主题样式设置 具体参考 values/styles
                            .imageSpanCount(3)// 每行显示个数
                            .previewImage(false)// 是否可预览图片
                            .maxSelectNum(9)
                            .forResult(188);//结果回调onActivityResult code

                }
            }

            @Override
            public void onLongClick(int position) {
            }
        });
        recyclerView.setAdapter(myAdapter);

        // The extra has the form id#name, for example "12#Cars" gives topicId "12" and topicName
        // "Cars".
        if (!TextUtils.isEmpty(groupIdAndName)) {
            String[] split = groupIdAndName.split("#");
            topicId = split[0];
            topicName = split[1];
            tv_topic_photos.setText(topicName);
            Logger.e(split[0] + " // " + split[1]);
        }
        credentialProvider = mMainApplication.getOSSCredentialProvider();
    }

    {
        // Limits the text to maxLen units, counting non-ASCII characters as two
        filter = new InputFilter() {
            // The whole of dest is counted, including any range dstart to dend being replaced, and
            // counting stops as soon as the total passes maxLen. The inserted source is then added
            // one character at a time. For example, with 398 units already present, pasting "abc"
            // reaches 401 on the third character, so sindex drops back to 2 and only "ab" is kept.
            // With 399 units present, one non-ASCII character gives 401, nothing is kept, and a
            // toast is shown.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int dindex = 0;
                int count = 0;
                while (count <= maxLen && dindex < dest.length()) {
                    char c = dest.charAt(dindex++);
                    if (c < 128) {
                        count = count + 1;
                    } else {
                        count = count + 2;
                    }
                }
                if (count > maxLen) {
                    return dest.subSequence(0, dindex - 1);
                }
                int sindex = 0;
                while (count <= maxLen && sindex < source.length()) {
                    char c = source.charAt(sindex++);
                    if (c < 128) {
                        count = count + 1;
                    } else {
                        count = count + 2;
                    }
                }
                if (count > maxLen) {
                    ToastUtils.showToast(PhotosPostActivity.this, "字数超过限制");
                    sindex--;

                }
                return source.subSequence(0, sindex);
            }
        };
    }
    /**
     * Recolours the done button after every edit so it reflects whether the post can be sent.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            setBackText();
        }

    };

    private void setBackText() {
        // The button is highlighted only when a topic id is set and there is either non-blank text
        // or at least one picture. onClick applies the same two conditions before sending.
        if ((!TextUtils.isEmpty(topicId) && !TextUtils.isEmpty(et_content_photos.getText().toString().trim())) || (!TextUtils.isEmpty(topicId) && photos.size() != 0)) {
            tv_done.setTextColor(Color.parseColor("#e6b31c"));
        } else {
            tv_done.setTextColor(Color.WHITE);
        }
        tv_done.setText("完成");
    }

    /**
     * Scans the React Native local-storage table row by row for the key "userId" and returns its
     * value. The result is null when the key is absent or the query throws.
     */
    public String getUserIdforSQL() {
        Cursor c = null;
        String userId = null;
        try {
            c = ReactDatabaseSupplier.getInstance(this).get().query(TABLE_CATALYST, null, null, null, null, null, null);
            while (c.moveToNext()) {
                String key = c.getString(c.getColumnIndex("key"));
                if (key.equals("userId")) {
                    userId = c.getString(c.getColumnIndex("value"));
                    break;
                }
            }

        } catch (Exception e) {
            Logger.e("数据库错误" + e.toString());
        } finally {
            c.close();
        }
        return userId;
    }


    /**
     * Built once and shown when an OSS upload fails. "No" only closes it. "Yes" starts a whole new
     * round, in which uploadImg resets the counter and paths and uploads every picture again.
     */
    private void initDialog() {

        dialog = new AlertDialog.Builder(this)
                .setTitle("上传失败")
                .setMessage("是否重新尝试上传")
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // task refers to the most recently started upload, because each
                        // uploadimg2OSS call overwrites it.
                        task.cancel();
                        LoadingDialog.make(PhotosPostActivity.this)
                                .show();
                        isShowing = true;
                        uploadImg();
                    }
                })
                .create();

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_done:
                content = et_content_photos.getText().toString().trim();
                // && binds tighter than ||, so this is true only when the text is empty and there
                // are no photos, whether the list is null or empty.
                boolean flagContent = TextUtils.isEmpty(content) && photos == null || TextUtils.isEmpty(content) && photos.size() == 0;
                if (flagContent) {
                    ToastUtils.showToast(this, "内容和图集都为空");
                } else if (TextUtils.isEmpty(topicName)) {
                    ToastUtils.showToast(this, "还没选择圈子");
                } else {
                    // Text-only posts skip OSS and go straight to the form request.
                    if (photos == null || photos.size() == 0) {
                        uploadPost();
                    } else {
                        // A compressed list shorter than the selection means compression callbacks
                        // are still pending, so uploading now would index past its end.
                        if (isShowing || comperssList.size() < photos.size()) {
                            ToastUtils.showToast(this,"正在上传，请稍后～");
                            return;
                        }
                        LoadingDialog.make(PhotosPostActivity.this)
                                .show();
                        isShowing = true;
                        uploadImg();
                    }
                }
                break;
            case R.id.ll_choose_topic_photos:
                // Request 666; onActivityResult accepts the chosen topic only when the result code
                // is 555.
                startActivityForResult(new Intent(this, NewTopicListActivity.class)
                        .putExtra("userId", userId), 666);
                break;
            case R.id.iv_photos_back:
                showPopExit();
                break;
            // The exit popup's buttons are routed through this same handler by showPopExit.
            case R.id.threebut_cancel://取消退出销毁popupwindow
                popupWindow.dismiss();
                break;
            case R.id.threebut_ok://确定退出销毁popupwindow
                popupWindow.dismiss();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Number of OSS puts that have succeeded in the current round; it is read and written under
     * the activity's monitor because the callbacks arrive on SDK threads.
     */
    int uploadedCount;

    /**
     * Loops over photos.size() but reads comperssList at the same position, which relies on the
     * size check in onClick. The object key joins the current milliseconds and the loop index, so
     * millis 1000 with i 2 gives "10002.jpg". Keys in one loop therefore differ even within the
     * same millisecond.
     */
    private void uploadImg() {
        uploadPath.clear();
        uploadedCount = 0;
        for (int i = 0; i < photos.size(); i++) {
            // The cover is the entry whose carried index is 0, not the first list slot, because
            // compression may finish out of order.
            if (comperssList.get(i).getIndex() == 0) {
                imagePaths = comperssList.get(i).getPath();
                Logger.e("11111" + comperssList.get(i).toString());
            }
            String object = "ossUserUpload/ImageFile/" + userId + "/" + System.currentTimeMillis() + i + ".jpg";
            Logger.e("222" + userId);
            // The URL is presigned locally and recorded before the upload itself has finished.
            uploadPath.add(new UpLoadOssPathBean(comperssList.get(i).getPath()
                    , mMainApplication.getOss().presignPublicObjectURL("hiracerapp", object)
                    , comperssList.get(i).index + ""));
            uploadimg2OSS(comperssList.get(i).getPath(), object);
        }
    }


    private synchronized void uploadimg2OSS(String imagePath, String object) {
        if (oss == null) {
            oss = mMainApplication.getOss();
        }
        PutObjectRequest put = new PutObjectRequest("hiracerapp", object, imagePath);
        // 异步方法：
        task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // Increment and comparison happen under one lock, so exactly one success callback
                // sees the final count and calls uploadPost. A failed put never counts, so the
                // post is never sent for that round.
                synchronized (PhotosPostActivity.this) {
                    uploadedCount++;
                    if (uploadedCount == comperssList.size()) {
                        uploadPost();
                    }
                }

            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // SDK callbacks run off the UI thread, so dialog work is posted. The isShowing
                // check keeps several failures from stacking retry dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.cancel();
                        isShowing = false;
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                });

                Log.e("404", request + "///" + clientExcepion + "///" + serviceException);
            }
        });
    }


    /**
     * Runs either directly from onClick for text-only posts or from the last OSS success callback.
     * Width, height and cover start as empty strings and are filled only when pictures exist.
     */
    private synchronized void uploadPost() {
        String imageUrl = "";
        imgWide = "";
        imgHigh = "";
        // The cover URL is the uploadPath entry with index "0"; it stays "" when no such entry
        // exists.
        if (uploadPath != null && uploadPath.size() != 0) {
            for (int i = 0; i < uploadPath.size(); i++) {
                if (uploadPath.get(i).getIndex().equals("0")) {
                    imageUrl = uploadPath.get(i).getOssPath();
                }
            }
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("userId", userId);
        builder.addFormDataPart("title", "");
        builder.addFormDataPart("brief", content);
        builder.addFormDataPart("informationType", "racerPicture");
        builder.addFormDataPart("informationGroupIds", topicId);
        /*无图上传接口*/
        if (photos == null || photos.size() == 0) {
            builder.addFormDataPart("imageWidth", imgWide);
            builder.addFormDataPart("imageHeight", imgHigh);
            builder.addFormDataPart("image", imageUrl);
        } else {
            /*含有图片路径*/
            try {
                // If reading the cover fails, the exception is logged and the width and height
                // stay as empty strings.
                int[] imageInfo = getImageInfo(imagePaths);
                imgWide = imageInfo[0] + "";
                imgHigh = imageInfo[1] + "";
            } catch (Exception e) {
                Logger.e(e.toString());
            }
            builder.addFormDataPart("imageWidth", imgWide);
            builder.addFormDataPart("imageHeight", imgHigh);
            builder.addFormDataPart("image", imageUrl);
            // The form index i follows uploadPath order, while picIndex carries each picture's
            // original position.
            if (uploadPath.size() > 0) {
                for (int i = 0; i < uploadPath.size(); i++) {
                    UpLoadOssPathBean imgPath = uploadPath.get(i);
                    if (imgPath != null && imgPath.getLocalPath() != null) {
                        builder.addFormDataPart("pictures[" + i + "].url", imgPath.getOssPath());
                        builder.addFormDataPart("pictures[" + i + "].picIndex", imgPath.getIndex() + "");
                        builder.addFormDataPart("pictures[" + i + "].thumbnailUrl", "");
                    }
                }
            }
        }
        MultipartBody requestBody = builder.build();

        Request request = new Request.Builder().url("http://www.photoapp.example:80/api/v1/information/add.json").post(requestBody).build();
        // The request runs asynchronously, and both callbacks run on OkHttp's threads, not the UI
        // thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PhotosPostActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PhotosPostActivity.this, "图片上传失败，稍后再试", Toast.LENGTH_SHORT).show();
                        LoadingDialog.cancel();
                        isShowing = false;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, before the status check, so the error text can go into
                // the failure message.
                String string = response.body().string();
                Logger.e(" 发表信息： " + string);
                if (!response.isSuccessful()) {
                    // A non-2xx response reuses onFailure, which shows the toast, closes the
                    // loader and clears isShowing.
                    onFailure(call, new IOException(response.code() + " " + string));
                    return;
                }

                // On success the loader closes, and sendEvent notifies JavaScript and finishes the
                // activity, so isShowing is not reset here.
                PhotosPostActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.cancel();
                        WritableMap params = Arguments.createMap();
                        params.putString("android", "android");
                        sendEvent(reactContext, eventName, params); //调用下面这个方法
                    }
                });

            }
        });
    }

    /**
     * inJustDecodeBounds makes decodeFile read only the image header into options without
     * allocating pixels; the array holds width first and height second.
     */
    public int[] getImageInfo(String pathName){
        int[] imageInfo = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        imageInfo[0] = imageWidth;
        imageInfo[1] = imageHeight;
        return imageInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result replaces the whole selection, gives the pictures indices 0 to n-1, and
        // restarts compression.
        if (resultCode == RESULT_OK && requestCode == 188) {
            photos.clear();
            perViewList.clear();
            if (photo_media != null) {
                photo_media.clear();
            }
            photo_media = PictureSelector.obtainMultipleResult(data);

            for (int i = 0; i < photo_media.size(); i++) {
                LocalMedia localMedia = photo_media.get(i);
                perViewList.add(localMedia.getPath());
                photos.add(new UploadImageInfo(localMedia.getPath(),i));
            }
            myAdapter.notifyDataSetChanged();
            setBackText();
            ComperssImages();
        }
        // The preview returns the list left after deletions; it is renumbered from 0 and
        // compressed again, which also replaces comperssList.
        if (resultCode == RESULT_OK && requestCode == 888 && data != null) {
            perViewList.clear();
            ArrayList<String> photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            perViewList.addAll(photos);
            this.photos.clear();
            for (int i = 0; i < photos.size(); i++) {
                this.photos.add(new UploadImageInfo(photos.get(i), i));
            }
            ComperssImages();

            try {
                myAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setBackText();
        }
        // Both extras are read without a null check, so the topic screen must always supply
        // "topic" and "id" with result code 555.
        if (resultCode == 555 && requestCode == 666 && data != null) {
            topicName = data.getStringExtra("topic").toString();
            topicId = data.getStringExtra("id").toString();
            setBackText();
            tv_topic_photos.setText(topicName);
        }
    }

    /**
     * A fresh list is created on every call, so uploads only ever see files from the latest
     * selection. Files of 256000 bytes or more go through Luban; smaller ones are added directly
     * with their own path and index.
     */
    private void ComperssImages() {
        comperssList = new ArrayList<>();
        // A compression still running from an earlier pick adds to that pick's list, not to this one.
        final ArrayList<UploadImageInfo> compressed = comperssList;
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i).getPath());
            final UploadImageInfo photo = photos.get(i);
            if (file.length() >= 256000) {
                SystemClock.sleep(30);
                Luban.get(this)
                        .load(file)                     //传人要压缩的图片
                        .setFilename(getFileIndex(file.getAbsolutePath()))
                        .putGear(Luban.THIRD_GEAR)      //设定压缩档次
                        .setCompressListener(new OnCompressListener() { //设置回调
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(File file) {
                                // The compressed file's name starts with the index that
                                // getFileIndex put there, so the first character gives it back.
                                // For example, "3" followed by millis gives index 3. Reading one
                                // digit covers indices 0 to 8, which fits the nine-picture limit.
                                String indexPerpath = file.getName().substring(0, 1);
                                compressed.add(new UploadImageInfo(file.getAbsolutePath(),Integer.parseInt(indexPerpath)));
                                Logger.e("comperssList onSuccess：" + comperssList.size() + "//perViewList :" + perViewList.size());
                            }

                            @Override
                            public void onError(Throwable e) {
                                // If compression fails, the original file is used, so the list
                                // still reaches photos.size() and onClick can let the upload
                                // proceed.
                                compressed.add(new UploadImageInfo(photo.getPath(), photo.getIndex()));
                            }
                        }).launch();
            } else {
                comperssList.add(new UploadImageInfo(file.getAbsolutePath(),photos.get(i).getIndex()));
                Logger.e("comperssList 不压缩 ：" + comperssList.size() + "//perViewList :" + perViewList.size());
            }
        }
    }


    /**
     * Emits through RCTNativeAppEventEmitter using the context captured in onCreate, then closes
     * this screen.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        Logger.e("发送事件");
        reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, params);
        this.finish();
    }


    /**
     * super is never called, so Back only opens the exit popup; the activity closes through the
     * popup's confirm button.
     */
    @Override
    public void onBackPressed() {
        if (popupWindow == null || !popupWindow.isShowing()) {
            showPopExit();
        }
    }

    /**
     * Inflates a new popup on every call and replaces the popupWindow field. Its cancel and ok
     * buttons go to onClick, and the key listener dismisses it on Back.
     */
    public void showPopExit() {

        //设置contentView
        popView = LayoutInflater.from(this).inflate(R.layout.activity_pager_three, null);
        TextView tv_dialog_des = (TextView) popView.findViewById(R.id.threetv_des);
        tv_dialog_des.setText("确定退出此次编辑？");
        popView.findViewById(R.id.rl_dialog_centent_ok).setBackgroundColor(Color.TRANSPARENT);
        popView.findViewById(R.id.threebut_cancel).setOnClickListener(this);
        popView.findViewById(R.id.threebut_ok).setOnClickListener(this);
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.e(v.getId() + keyCode + event.toString());

                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (popupWindow != null) && (popupWindow.isShowing())) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //使其聚集
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //设置允许在外点击消失
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置点击窗口外边窗口消失
        popupWindow.setOutsideTouchable(true);
        // 设置此参数获得焦点，否则无法点击
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(popView, Gravity.CENTER, 0, 0);
    }

    /**
     * Finds the picked photo whose stored path equals this absolute path and returns its index
     * followed by the current millis, for example index 2 at millis 5000 gives "25000". When no
     * path matches, "0000" is returned, which ComperssImages reads as index 0.
     */
    public String getFileIndex(String path){
        String indexRS="0000";
        for (int i = 0; i < photos.size(); i++) {

            if (photos.get(i).getPath().equals(path)){
                indexRS=photos.get(i).getIndex()+""+System.currentTimeMillis();
                break;
            }
        }
        return indexRS;
    }
}
