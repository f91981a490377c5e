/*
 * Compose screen for a topic post: the topic title is a colored, undeletable prefix of the text
 * field, and the user picks up to nine photos. Each photo is compressed with Luban and uploaded on
 * its own as soon as it is picked, and the upload replies collect in pictures. send() posts the
 * text after the prefix together with those replies once their count matches selectedPhotos; while
 * uploads are still running it waits behind a dialog with tag set. On success, an event chosen by
 * the optional React tag goes to React Native and the screen closes. pictures, selectedPhotos and
 * tag are shared between the UI thread and OkHttp callbacks, with the activity itself as the lock
 * for the count check.
 */
package com.quaverio.photopicker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.gson.Gson;
import com.quaverio.R;
import com.quaverio.photopicker.bean.ResponsebodyBean;
import com.orhanobut.logger.Logger;
import com.reactnativenavigation.NavigationApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.PhotoPreview;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PickerActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText et_context;
    /**
     * Paths shown in the grid; PhotoAdapter holds this same list instance, so it is cleared and
     * refilled in place, never replaced.
     */
    private ArrayList<String> selectedPhotos;
    private PhotoAdapter photoAdapter;
    private String BASE_URL_PHOTOPOST;
    private String BASE_URL_SENDPOST;
    private OkHttpClient client;
    /**
     * Last result from the picker; the preview branch compares its size with the preview result.
     */
    List<String> PickerBackphotos;
    List<String> PreviewBackphotos;
    private Gson gson;
    /**
     * Parsed upload replies, one per finished upload in completion order; serialized as the
     * "pictures" field of the post.
     */
    private List<ResponsebodyBean> pictures;
    private ImageView iv_photo_back;
    private String topicId;
    private String userId;
    private String title;
    private CustomDialog dialog;
    /**
     * Character count of the title prefix; text before this offset is never sent, and the cursor
     * is kept at or after it.
     */
    private int length;
    private int editEnd;
    private int editStart;
    private ReactInstanceManager mReactInstanceManager;
    private ReactContext reactContext;
    private String react_tag;
    /**
     * Original file names in pick order; a file's position here becomes its picIndex on upload.
     */
    private List list;
    private String name;
    boolean tag;//标识 是否显示加载的Dialog

    /**
     * Media type given to every uploaded file part.
     */
    MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar color can only be set on API 21 and up, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window =getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.__picker_black_40));/*设置status bar背景颜色*/
        }
        setContentView(R.layout.activity_photo_picker);
        initialize();
    }

    private void initialize() {
        dialog = new CustomDialog(this, R.style.CustomDialog);
        react_tag = "";

        // React context used later to emit the success event; it is taken once here, so it is
        // whatever context exists when the screen opens.
        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        reactContext = mReactInstanceManager.getCurrentReactContext();

        //获取从 原生 传过来的 title
        Intent intent = getIntent();
        gson = new Gson();
        selectedPhotos = new ArrayList<>();
        pictures = new ArrayList<>();
        client = OkHttpClientProvider.getOkHttpClient();
        title = intent.getStringExtra("title");
        // The "title" extra must be present, since its length is read at once.
        length = title.length();
        topicId = intent.getStringExtra("topicId");
        userId = intent.getStringExtra("userId");
        try {
            react_tag = intent.getStringExtra("tag");
        } catch (Exception e) {
            Logger.e(react_tag+e.toString() );
        }

        iv_photo_back = (ImageView) findViewById(R.id.iv_photo_back);
        iv_photo_back.setOnClickListener(this);
        et_context = (EditText) findViewById(R.id.et_context);
        //输入框 显示title样式
        et_context.append(colorText(title));
        et_context.setSelection(length);
        et_context.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Swallows a key-down delete while the cursor is at or before the end of the
                // title. For example, with title "Tech" (length 4), a delete at offset 4 is
                // blocked and one at offset 5 removes the user's own character.
                if (keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && et_context.getSelectionStart() <= length) return true;
                return false;
            }
        });
        et_context.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                editStart = et_context.getSelectionStart();
                editEnd = et_context.getSelectionEnd();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_context.setOnClickListener(this);


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        photoAdapter = new PhotoAdapter(this, selectedPhotos);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(photoAdapter);
        // Tapping the add cell opens the picker with the current selection preselected, a camera
        // entry, at most nine photos and no preview. Tapping a photo opens the preview at that
        // position, and the preview may come back with photos removed.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 类型 1 为添加按钮
                if (photoAdapter.getItemViewType(position) == PhotoAdapter.TYPE_ADD) {//点击了图片选择器
                    // With tag reset, replies from a new pick do not trigger a post on their own
                    // until send is pressed again.
                    tag = false;
                    PhotoPicker.builder()
                            .setPhotoCount(9)
                            .setShowCamera(true)
                            .setPreviewEnabled(false)
                            .setSelected(selectedPhotos)
                            .start(PickerActivity.this);
                } else {

                    PhotoPreview.builder()
                            .setPhotos(selectedPhotos)
                            .setCurrentItem(position)
                            .start(PickerActivity.this);
                }
            }
        }));


        list = new ArrayList();
    }

    /**
     * 将输入框的File 改为 相应的 Span，使其样式改变
     *
     * @param replaceText
     * @return
     */
    private Spanned colorText(String replaceText) {
        // Wraps the title in an HTML font tag in gold and parses it, so the field shows the title
        // as colored text.
        replaceText = String.format("<font color='#DFB85A'>%1$s</font>", replaceText);
        return Html.fromHtml(replaceText);
    }

    //获取回来选择的图片路径
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before the result check, so even a cancelled pick drops the recorded names.
        list.clear();
        if (resultCode != RESULT_OK) {

            return;
        }
        // A new pick replaces everything: old replies are dropped, and every chosen photo,
        // including ones already uploaded, is compressed and uploaded again.
        if (requestCode == PhotoPicker.REQUEST_CODE) {
            PickerBackphotos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            selectedPhotos.clear();
            pictures.clear();
            if (PickerBackphotos != null) {
                selectedPhotos.addAll(PickerBackphotos);
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    File file = new File(selectedPhotos.get(i));
                    list.add(file.getName());
                    compressWithLs(file, file.getName());
                    try {
                        // Waits 20 ms on the UI thread between compress launches, so nine photos
                        // hold it for about 180 ms.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        }
        //预览界面返回
        if (requestCode == PhotoPreview.REQUEST_CODE) {
            PreviewBackphotos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            // Only a change in count triggers work: in-flight calls are cancelled and the
            // remaining photos are re-uploaded from scratch, while the same count leaves uploads
            // as they are. PickerBackphotos must already be set, so a pick must have returned
            // before the preview.
            if (PickerBackphotos.size() != PreviewBackphotos.size()) {
                client.dispatcher().cancelAll();
                selectedPhotos.clear();
                pictures.clear();
                selectedPhotos.addAll(PreviewBackphotos);
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    File file = new File(selectedPhotos.get(i));
                    list.add(file.getName());
                    compressWithLs(file, file.getName());
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        photoAdapter.notifyDataSetChanged();
    }

    //上传图片
    synchronized private void uploadImg(File filePath) {
        //以 原文件名 做区分
        name = filePath.getName();
        // picIndex is the last entry in list whose text is a prefix of this file's name, or 0 if
        // none matches; with list [a.jpg, b.jpg], a file named b.jpg gets 1. uploadImg is
        // synchronized on the activity, sharing the lock with send and the reply handler.
        int picIndex=0;
        Log.e("集合中的数据", list.toString());
        Log.e("name", name);
        for (int i =0;i<list.size();i++){
            if(name.startsWith(""+list.get(i))){
                picIndex=i;
            }
        }
        // Re-fetched from React Native's shared provider on each upload.
        client = OkHttpClientProvider.getOkHttpClient();
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            builder.addFormDataPart("file", filePath.getName(), RequestBody.create(MEDIA_TYPE_PNG, filePath));
            builder.addFormDataPart("userId", userId);
            builder.addFormDataPart("picIndex", picIndex+"");
            MultipartBody requestBody = builder.build();
            Request request = new Request.Builder()
                    .url("http://www.app.example:80/rest/api/app/post/singleUploadPicture.jhtml")
                    .post(requestBody)
                    .build();
            // The call is asynchronous, so uploadImg returns at once and holds the lock only while
            // building the request.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // 回调不在主线程，界面操作切回主线程
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any single failed upload clears all photos and replies and cancels
                            // every other call, so the user must pick again.
                            Toast.makeText(PickerActivity.this, "图片上传失败，稍后再试", Toast.LENGTH_SHORT).show();
                            if (tag)
                                dialog.dismiss();
                            selectedPhotos.clear();
                            pictures.clear();
                            photoAdapter.notifyDataSetChanged();
                            client.dispatcher().cancelAll();
                            Log.e("上传图片失败", e.toString());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responsebody = response.body().string();
                    Log.e("上传成功数据", responsebody);
                    // Only a 200 reply is parsed; any other code, or a body that parses to null,
                    // is handled as a failure with the body as its message.
                    ResponsebodyBean responsebodyBean = response.code() == 200 ? gson.fromJson(responsebody, ResponsebodyBean.class) : null;
                    if (responsebodyBean == null) {
                        onFailure(call, new IOException(responsebody));
                        return;
                    }
                    //同步: send checks the count and sets tag under the same lock
                    synchronized (PickerActivity.this) {
                        pictures.add(responsebodyBean);
                        // The post goes out from here only when this is the last reply and send
                        // has already been pressed (tag true); otherwise send posts later when it
                        // finds the counts equal.
                        if (pictures.size() == selectedPhotos.size()) {
                            if (dialog != null && tag)
                                dialog.dismiss();
                            if (tag)
                                sendPost();
                        }
                    }
                }
            });

      }





    //发送文章本身
    private void sendPost() {
        //post
        String allText = et_context.getText().toString().trim();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // Drops the title prefix, so content is only what the user typed; for example, title
        // "Tech" and field "Tech hello" give " hello".
        String vs = allText.substring(length, allText.length());
        builder.addFormDataPart("topicId", topicId);
        builder.addFormDataPart("userId", userId);
        builder.addFormDataPart("content", vs);
        // Upload replies go as one JSON array string, in the order the replies arrived.
        builder.addFormDataPart("pictures", gson.toJson(pictures));
        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url("http://www.app.example:80/rest/api/app/post/singlePost.jhtml")
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PickerActivity.this, "图片上传失败，稍后再试", Toast.LENGTH_SHORT).show();
                        if (tag)
                            dialog.dismiss();
                        cleanClientAndAdapter();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On 200 the event is TopicPostSucceedNoti when no React tag was given, else
                // TopicPostSucceedNotiWithTag with the tag in its payload; the screen then closes.
                if (response.code() == 200) {
                    WritableMap foundationEvent = Arguments.createMap();
                    String name = "TopicPostSucceedNoti";
                    String topicPostSucceedNotiWithTag = "TopicPostSucceedNotiWithTag";
                    if (TextUtils.isEmpty(react_tag)) {//相应通知
                        name = "TopicPostSucceedNoti";
                    } else {
                        foundationEvent.putString("tag", react_tag);
                        name = topicPostSucceedNotiWithTag;
                    }
                    //发送消息给RN
                    sendEvent(reactContext, name, foundationEvent);
                    finish();
                } else {
                    // Any other status goes through onFailure, which clears photos and replies and
                    // cancels calls.
                    onFailure(call, new IOException(response.message()));
                }
                response.close();

            }
        });

    }

    public void send(View view) {
        String allText = et_context.getText().toString().trim();
        // Text as long as the title means nothing was typed after the prefix.
        if (length == allText.length()) {
            Toast.makeText(this, "还没有输入文字", Toast.LENGTH_SHORT).show();
            return;
        }
        synchronized (this) {
            // Same lock as the reply handler, so the count check and setting tag cannot interleave
            // with the last reply; if uploads are pending, the dialog shows and the reply handler
            // sends later.
            if (pictures.size() != selectedPhotos.size()) {
                dialog.show();
                tag = true;
                // 图片全部上传完成后再发送
                return;
            }
        }
        // All uploads are done, so the post is built and enqueued from a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendPost();
            }
        }).start();

    }

    /**
     * Resets the screen after a failure: empties photos and replies, refreshes the grid, cancels
     * pending calls and clears tag, so no later reply triggers a post.
     */
    private void cleanClientAndAdapter() {
        selectedPhotos.clear();
        pictures.clear();
        photoAdapter.notifyDataSetChanged();
        client.dispatcher().cancelAll();
        tag = false;
    }


    //发送通知给相关页面

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // Emits through RCTNativeAppEventEmitter, which needs a React context that existed when
        // the screen opened.
        Logger.e("sendEvent");
        reactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }


    //弹出  取消请求
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only while waiting on uploads after send (tag true) does it stop the wait, cancel calls
        // and clear the grid.
        if (tag) {
            dialog.dismiss();
            tag = false;
            client.dispatcher().cancelAll();
            selectedPhotos.clear();
            photoAdapter.notifyDataSetChanged();
            Toast.makeText(this, "onBackPressed", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * luban压缩
     */
    private void compressWithLs(File file, String filename) {
        // Compression runs asynchronously: onSuccess hands the compressed file to uploadImg, and
        // an error clears the whole selection.
        Luban luban = Luban.get(this);
        // 压缩
        luban
                .load(file)
                .putGear(Luban.THIRD_GEAR)
                .setFilename(filename)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {

                        uploadImg(file);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(PickerActivity.this, "文件异常，上传失败", Toast.LENGTH_SHORT).show();
                        cleanClientAndAdapter();
                    }
                }).launch();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_photo_back:
                // Leaving by the back icon cancels all pending uploads and posts before closing.
                client.dispatcher().cancelAll();
                finish();
                break;
            case R.id.et_context:
                int selectionStart = et_context.getSelectionStart();
                // A tap that puts the cursor inside the title moves it to just after the title.
                if (selectionStart <= length) {
                    et_context.setSelection(length);
                }
                break;
        }
    }
}
