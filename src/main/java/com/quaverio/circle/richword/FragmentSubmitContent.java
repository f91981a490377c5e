/*
 * Builds and submits a post (title, a chosen cover image and a topic group id) along with rich
 * text that arrives in the fragment's arguments. Temporary OSS credentials are fetched over HTTP
 * when the fragment is created. A cover picked from the gallery, taken with the camera or passed
 * in as a path is compressed with Luban if it exceeds 256 KiB, then uploaded asynchronously to an
 * OSS bucket, and its public URL is stored in ossUrl. The submit button is enabled only while the
 * title, ossUrl and group id are all present, and it is re-checked after every edit, topic pick
 * and upload. Submitting posts a multipart form with OkHttp; on success it emits a React Native
 * event and finishes the host activity.
 */
package com.quaverio.circle.richword;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bumptech.glide.Glide;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaverio.R;
import com.quaverio.utils.FileUtil;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;
import com.reactnativenavigation.NavigationApplication;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FragmentSubmitContent extends Fragment implements View.OnClickListener, ListFrament.OnItemClickListener {

    /**
     * Obtained lazily from React Native's OkHttpClientProvider by both submitRichEdit and
     * getToken, whichever runs first.
     */
    private OkHttpClient client;
    private EditText editTitle;
    private ImageView fragment_iv_head_img;
    private LinearLayout fragment_ll_img_upload;
    private Button submit;
    /**
     * Event name that sendEvent emits to the React Native side after the server accepts the post.
     */
    private String eventName = "momentPostSuccess";
    String userID;
    private String informationType = "racerArticle";
    private PopupWindow popupWindow;
    private ContentStateListener mContentStateListener;
    private String content;
    /**
     * Title budget in weight units for the input filter: ASCII characters cost 1 and all others
     * cost 2, so 40 allows 40 ASCII characters or 20 wide ones.
     */
    private final int maxLen = 40;

    /*上传阿里云数据*/
    private static final String endpoint = "http://oss-cn-hangzhou.aliyuncs.com";
    /**
     * These credential fields are static, so every instance shares them, and each parsed getToken
     * response overwrites them.
     */
    private static String accessKeyId = "";
    private static String accessKeySecret = "";
    private static String securityToken = "";
    private OSSCredentialProvider credentialProvider;
    private ClientConfiguration conf;
    private OSS oss;
    private static final String mBucket = "lesu123";
    /**
     * Most recently chosen image file; the compression error callbacks upload this uncompressed
     * file instead.
     */
    private File imageFile;
    private String tableP;
    /**
     * Public URL of the uploaded cover, set only in the upload success callback; a non-empty value
     * is one of the three conditions that enable submit, and it is sent as the image form field.
     */
    private String ossUrl;
    private String image_path = "";
    private String video_path = "";
    /**
     * Written in uploadImageToOSS and read again in that method's success callback to build
     * ossUrl, so it always refers to the most recently started upload.
     */
    private String objectKey;
    private OSSAsyncTask task;
    /**
     * Cover dimensions kept as decimal strings because submitRichEdit passes them directly as form
     * parts.
     */
    private String imgWide;
    private String imgHigh;
    private ReactInstanceManager mReactInstanceManager;
    private ReactContext reactContext;
    private String title;
    private View popView;
    private int num = 20;
    private TextView fragment_tv_topic;
    /**
     * Selected group id, taken from the arguments or set by onItemClick; it is sent as
     * informationGroupIds.
     */
    private String id;
    private Uri uri;
    /**
     * CODE_CAMERA is not final, so Java does not allow it as a switch case label; onActivityResult
     * tests it with an if after the switch instead.
     */
    int CODE_CAMERA = 113;
    final int CODE_PHOTOS = 112;
    private File cameraFile;
    /**
     * Content URI created before the camera is launched; it is kept in a field because the camera
     * writes to it, and the result handler reads it from here rather than from the returned
     * intent.
     */
    private Uri photoUri;
    private String imgPath;
    private String expireDate;

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment; the upload
     * success callback posts what == 1 here so the button refresh runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                setButtonBack();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so userID is already filled in when getToken sends it to fetch the
        // first credentials.
        getOSSkey();
        // The React context is captured once and used afterwards for toasts and event emission
        // from network callbacks.
        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        reactContext = mReactInstanceManager.getCurrentReactContext();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // userID is read from the host only while it is still empty; if the host is not a
        // SubmitEditActivity, the cast fails, the error is logged and userID stays empty.
        if (TextUtils.isEmpty(userID)) {
            try {
                userID = ((SubmitEditActivity) activity).getuserID();
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frament_submit, container, false);
        fragment_ll_img_upload = (LinearLayout) view.findViewById(R.id.fragment_ll_img_upload);
        fragment_iv_head_img = (ImageView) view.findViewById(R.id.fragment_iv_head_img);
        fragment_iv_head_img.setOnClickListener(this);

        LinearLayout ll_choose_topic = (LinearLayout) view.findViewById(R.id.fragment_ll_choose_topic);
        editTitle = (EditText) view.findViewById(R.id.fragment_et_title);
        // The fragment must be created with an arguments bundle; a null bundle would throw on the
        // next line.
        Bundle arguments = getArguments();
        title = arguments.getString("title");
        id = arguments.getString("topicId");
        topic = arguments.getString("topic");
        content = arguments.getString("content");
        tableP = arguments.getString("tableP");
        imgPath = arguments.getString("imgPath");
        // When an image path arrives with the arguments, compression and upload start at once, and
        // later taps on the upload area are ignored because onClick checks imgPath.
        if (!TextUtils.isEmpty(imgPath)) {
            Logger.e("imgPath" + imgPath);
            LubanAnd2OSS(imgPath);
        }


        fragment_tv_topic = (TextView) view.findViewById(R.id.fragment_tv_topic);

        try {
            if (!TextUtils.isEmpty(topic)) {
                fragment_tv_topic.setText(topic);

            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        if (title != null) {
            editTitle.setText(title);
        }
        // The host activity must implement ContentStateListener, or this cast throws
        // ClassCastException.
        mContentStateListener = (ContentStateListener) getActivity();
        //输入字数限制
        editTitle.setFilters(new InputFilter[]{filter});
        editTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //接口回调
                mContentStateListener.onTitleCheange(s.toString());
                Logger.e("编辑后的文本" + s.toString());
                // The title field tracks every edit, so submitRichEdit always sends the current
                // text, and setButtonBack re-checks the enable rule after each change.
                title = s.toString();
                setButtonBack();
            }
        });

        submit = (Button) view.findViewById(R.id.fragment_btn_submit);
        submit.setOnClickListener(this);
        ll_choose_topic.setOnClickListener(this);
        fragment_ll_img_upload.setOnClickListener(this);

        // ossUrl is set only by an upload's success callback, so at this point the button is
        // normally still disabled; mHandler enables it later.
        setButtonBack();
        return view;
    }

    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The first loop sums the weight of the whole existing text and stops as soon as it
            // passes maxLen. The second loop adds the inserted characters one at a time until the
            // budget is exceeded. Example: 18 wide characters already present cost 36; typing
            // "abcdef" gives 37, 38, 39, 40, then 'e' reaches 41, so sindex goes from 5 back to 4
            // and only "abcd" is kept.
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
            // If the existing text already costs more than 40, every insertion is rejected by
            // returning an empty replacement.
            if (count > maxLen) {
                return "";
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
            // sindex has already moved past the character that broke the limit, so it is
            // decremented to drop only that character; one wide character that would take 39 to 41
            // is dropped whole.
            if (count > maxLen) {
                sindex--;
                ToastUtils.showToast(getActivity(), "字数超过限制");

            }
            return source.subSequence(0, sindex);
        }
    };

    @Override
    public void onClick(View v) {
        // Buttons in the popup also route here, so the listener is read again from the current
        // activity on every click.
        mContentStateListener = (ContentStateListener) getActivity();
        // This intent is used only by the gallery case; the other cases ignore it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        switch (v.getId()) {
            case R.id.fragment_ll_img_upload:
                if (TextUtils.isEmpty(imgPath)) {
                    showPopwindow();
                }
                break;
            case R.id.item_choose_img:
                intent.setType("image/*");
                intent.putExtra("return-data", true);
                startActivityForResult(intent, CODE_PHOTOS);
                mContentStateListener.onImageChoose();
                break;
            case R.id.item_choose_camera:
                //调用系统提供的Intent,会弹出一个选择相机应用的窗口
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //执行意图,拍照,并将照片存在指定Uri的文件中
                    ContentValues value = new ContentValues();
                    // An empty MediaStore row is inserted to obtain a content URI, and the camera
                    // app writes the captured photo into that URI.
                    photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(captureIntent, CODE_CAMERA);
                } else {
                    Toast.makeText(getActivity(), "存储错误", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.fragment_ll_choose_topic:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the host shows topic selection, so it does not
                // stay open over that screen.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0); //强制隐藏键盘
                }
                mContentStateListener.onChooseTopic();
                break;
            case R.id.fragment_btn_submit:
                submitRichEdit();
                break;
            case R.id.fragment_iv_head_img:
                showPopwindow();
                break;
            case R.id.item_choose_cancel:
                dismissPop();
                break;
        }
    }


    /**
     * Enables submit only when the trimmed title, ossUrl and id are all non-empty; otherwise the
     * button is disabled and shown with the gray background.
     */
    void setButtonBack() {
        if (!TextUtils.isEmpty(editTitle.getText().toString().trim()) && !TextUtils.isEmpty(ossUrl) && !TextUtils.isEmpty(id)) {
            submit.setEnabled(true);
            submit.setBackground(getResources().getDrawable(R.drawable.yellow_color));
        } else {
            submit.setBackground(getResources().getDrawable(R.drawable.gray_color));
            submit.setEnabled(false);
        }
    }


    /**
     * Callbacks from this fragment to its host activity; onHasImgPath receives the file path
     * resolved from a gallery pick.
     */
    public interface ContentStateListener {
        public void onImageChoose();

        public void onChooseTopic();

        public void onSubmitBtn();

        public void onTitleCheange(String title);

        public void onHasImgPath(String path);
    }

    private void submitRichEdit() {
        if (client == null) {
            client = OkHttpClientProvider.getOkHttpClient();
        }
        // The checks run in this order and the first failure shows its toast and returns; title
        // must be non-null here, which holds once the arguments or the text watcher have set it.
        if (TextUtils.isEmpty(title.trim())) {
            ToastUtils.showToast(getActivity(), "标题为空");
            return;
        }
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast(getActivity(), "内容为空");
            return;
        }

        if (TextUtils.isEmpty(ossUrl)) {
            ToastUtils.showToast(getActivity(), "封面为空");
            return;
        }

        if (TextUtils.isEmpty(id)) {
            ToastUtils.showToast(getActivity(), "请选择圈子");
            return;
        }

        /*form-data发送数据*/
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The form is built on a new thread, but enqueue below is asynchronous as
                        // well, so the thread ends as soon as the call is queued.
                        MultipartBody.Builder builder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM);
                        builder.addFormDataPart("userId", userID);
                        builder.addFormDataPart("title", title);
                        builder.addFormDataPart("informationType", informationType);
                        builder.addFormDataPart("richText", tableP);
                        builder.addFormDataPart("imageWidth", imgWide);
                        builder.addFormDataPart("imageHeight", imgHigh);
                        builder.addFormDataPart("videoUrl", "");
                        builder.addFormDataPart("informationGroupIds", id);
                        builder.addFormDataPart("image", ossUrl);
                        MultipartBody body = builder.build();

                        Request request = new Request.Builder()
                                .url("http://www.sample-host.example:80/api/v1/information/add.json")
                                .post(body)
                                .build();

                        // Both callbacks run on an OkHttp thread, so toasts go through ToastUtils
                        // with the React context instead of touching views.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e("上传失败", "上传失败");
                                ToastUtils.showToast(reactContext, "网络连接失败，请稍后再试！");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Non-2xx responses are passed to onFailure so that they produce
                                // the same toast as a network error.
                                if (!response.isSuccessful()) {
                                    onFailure(call, new IOException("上传失败:" + response.code()));
                                    return;
                                }
                                // The event carries a fixed one-entry map; sendEvent also finishes
                                // the host activity, and the response body is read only after
                                // that.
                                WritableMap map = Arguments.createMap();
                                map.putString("android", "android");
                                sendEvent(reactContext, eventName, map);
                                Log.e("上传成功数据 : ", response.body().string());
                            }
                        });
                    }
                }).start();

    }

    /**
     * Starts an asynchronous credential fetch and installs a federation provider that fetches
     * fresh credentials each time the SDK asks for a token.
     */
    public void getOSSkey() {
        getToken(false);
        //使用临时授权方式
        credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        //使用联合授权方式
        credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                // The OSS SDK calls this on its own worker thread, so the new token is fetched and
                // waited for here, before it is returned.
                getToken(true);
                // If the blocking fetch failed, the static fields still hold the previous
                // credentials, and those are returned.
                Logger.e("key_accessKeyId： " + accessKeyId + "//" + expireDate);
                return new OSSFederationToken(accessKeyId, accessKeySecret, securityToken, expireDate);
            }
        };
        // This client has no ClientConfiguration; the conf built below is used when
        // uploadImageToOSS creates its own client.
        oss = new OSSClient(getActivity(), endpoint, credentialProvider);
        conf = new ClientConfiguration();
        // Connection and socket timeouts of 15 s each, at most 5 concurrent requests and at most 2
        // retries per request.
        conf.setConnectionTimeout(15 * 1000);//连接超时为15s
        conf.setSocketTimeout(15 * 1000);//socket超时为15s
        conf.setMaxConcurrentRequest(5);//同时最多进行5个请求
        conf.setMaxErrorRetry(2);//最多重试2次
        OSSLog.enableLog();//可以在 控制台看到日志
    }

    String topic;

    /**
     * When wait is false, the request is only queued. When wait is true, it blocks the calling
     * thread until the response has been parsed into the static credential fields.
     */
    private void getToken(boolean wait) {
        if (client == null) {
            client = OkHttpClientProvider.getOkHttpClient();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("userId",userID);
        MultipartBody body = builder.build();

        Request request = new Request.Builder()
                .url("http://www.sample-host.example:80/api/v1/common/oss/accessKey.json")
                .post(body)
                .build();

        Call call = client.newCall(request);
        // The same callback handles both modes, so the response is parsed the same way whether the
        // call was queued or executed directly.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取osskey失败", e.toString());
                ToastUtils.showToast(reactContext, "网络连接失败，请稍后再试！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Expects a JSON object whose dataSet holds accessKeySecret, securityToken,
                // accessKeyId and expireDate as strings; each assignment replaces the shared
                // static value.
                String json = response.body().string();

                JsonObject data = new JsonParser().parse(json).getAsJsonObject();
                JsonObject dataSet = data.getAsJsonObject("dataSet");
                accessKeySecret = dataSet.get("accessKeySecret").getAsString();
                securityToken = dataSet.get("securityToken").getAsString();
                accessKeyId = dataSet.get("accessKeyId").getAsString();
                expireDate = dataSet.get("expireDate").getAsString();
            }
        };
        if (!wait) {
            call.enqueue(callback);
            return;
        }
        // execute() runs on the calling thread and its response goes straight into the callback;
        // an IOException is only logged, with no toast, and the fields keep their old values.
        try {
            callback.onResponse(call, call.execute());
        } catch (IOException e) {
            Log.e("获取osskey失败", e.toString());
        }
    }


    @Override
    public void onItemClick(String topic, String id) {
        //获取圈子名称
        fragment_tv_topic.setText(topic);
        this.id = id;
        setButtonBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker or camera leaves the preview and ossUrl
        // unchanged.
        if (Activity.RESULT_OK == resultCode) {
            setButtonBack();
            dismissPop();
            switch (requestCode) {
                // The gallery URI is resolved to a file path that is stored in imgPath and passed
                // to the host; Glide previews from the URI, while compression and upload use the
                // file.
                case CODE_PHOTOS:
                    uri = data.getData();
                    Log.e("相册", "" + uri);
                    fragment_ll_img_upload.setVisibility(View.GONE);
                    fragment_iv_head_img.setVisibility(View.VISIBLE);
                    imgPath = FileUtil.getImageAbsolutePath(getActivity(), uri);
                    mContentStateListener.onHasImgPath(imgPath);
                    imageFile = new File(imgPath);
                    Glide.with(getActivity()).load(uri).into(fragment_iv_head_img);
                    // The threshold is 256 * 1024 = 262144 bytes: a 300 KB (307200-byte) file is
                    // compressed first, while a 200 KB file is uploaded as it is.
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
                                        uploadImageToOSS(file);
                                        Log.e("压缩成功", "上传压缩图");

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // If compression fails, the original file is uploaded, so
                                        // the post still gets a cover.
                                        uploadImageToOSS(imageFile);
                                        Log.e("压缩失败", "上传原图");
                                    }
                                })
                                .launch();
                    } else {
                        uploadImageToOSS(imageFile);
                    }
                    break;
            }

            // Any exception while resolving or reading the camera image is caught and logged,
            // which can leave the preview shown with no upload started.
            if (CODE_CAMERA == requestCode) {
                Log.e("1111", "uri"+photoUri.toString());
                try {
                    fragment_ll_img_upload.setVisibility(View.GONE);
                    fragment_iv_head_img.setVisibility(View.VISIBLE);
                    Glide.with(getActivity()).load(photoUri).into(fragment_iv_head_img);
                    String imageAbsolutePath = FileUtil.getImageAbsolutePath(getActivity(), photoUri);
                    imageFile = new File(imageAbsolutePath);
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
                                        uploadImageToOSS(file);
                                        Log.e("压缩成功", "上传压缩图");

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        uploadImageToOSS(imageFile);
                                        Log.e("压缩失败", "上传原图");
                                    }
                                })
                                .launch();
                    } else {
                        uploadImageToOSS(imageFile);
                    }
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }

            // Request code 122 follows the camera flow using photoUri, but it also records imgPath
            // and is not wrapped in a try block.
            if (122 == requestCode) {
                fragment_ll_img_upload.setVisibility(View.GONE);
                fragment_iv_head_img.setVisibility(View.VISIBLE);
                imgPath = FileUtil.getImageAbsolutePath(getActivity(), photoUri);
                imageFile = new File(imgPath);
                Glide.with(getActivity()).load(photoUri).into(fragment_iv_head_img);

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
                                    uploadImageToOSS(file);
                                    Log.e("压缩成功", "上传压缩图");

                                }

                                @Override
                                public void onError(Throwable e) {
                                    uploadImageToOSS(imageFile);
                                    Log.e("压缩失败", "上传原图");
                                }
                            })
                            .launch();
                } else {
                    uploadImageToOSS(imageFile);
                }
            }

        }
    }

    /**
     * Shows the preview for a path that is already known, then applies the same 256 KiB
     * compress-or-upload rule as onActivityResult.
     */
    private void LubanAnd2OSS(String path) {
        if (View.VISIBLE == fragment_ll_img_upload.getVisibility()) {
            fragment_ll_img_upload.setVisibility(View.GONE);
        }
        if (View.GONE == fragment_iv_head_img.getVisibility()) {
            fragment_iv_head_img.setVisibility(View.VISIBLE);
        }
        Glide.with(getActivity()).load(path).into(fragment_iv_head_img);
        imageFile = new File(path);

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
                            uploadImageToOSS(file);
                            Log.e("压缩成功", "上传压缩图");

                        }

                        @Override
                        public void onError(Throwable e) {
                            uploadImageToOSS(imageFile);
                            Log.e("压缩失败", "上传原图");
                        }
                    })
                    .launch();
        } else {
            uploadImageToOSS(imageFile);
        }
    }

    /**
     * Queries the DATA column for the URI and returns the first row's value; the cursor is closed
     * in finally even when the query or the read throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }


    /**
     * 上传imageurl到阿里的OSS
     */
    private void uploadImageToOSS(File filepath) {
        // Reads only the file header to get the dimensions that submitRichEdit sends, so the
        // values describe the uploaded file, which may be the compressed one.
        int[] imageWidthHeight = getImageWidthHeight(filepath.getPath());
        imgWide = "" + imageWidthHeight[0];
        imgHigh = "" + imageWidthHeight[1];


        Log.e("", "imgHigh" + imgHigh + "//" + imgWide);
        // A new client is created for every upload, using the federation provider and the timeout
        // and retry configuration.
        oss = new OSSClient(getActivity(), endpoint, credentialProvider, conf);
        // The object key is the current time in milliseconds plus ".jpg", placed under a fixed
        // prefix and the user's id.
        objectKey = System.currentTimeMillis() + ".jpg";
        objectKey = "ossUserUpload" + "/" + "ImageFile" + "/" + "/" + userID + "/" + objectKey;

        PutObjectRequest put = new PutObjectRequest(mBucket, objectKey, filepath.getPath());

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            }
        });

        // The upload runs asynchronously in the SDK; each call replaces task, and whichever upload
        // succeeds last sets ossUrl.
        task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // 上传成功
                Log.e("getETag", result.getETag());
                // Builds the object's public URL from the bucket and key without making a network
                // request.
                ossUrl = oss.presignPublicObjectURL(mBucket, objectKey);

                // The button state is changed through mHandler instead of directly from this
                // callback.
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);

            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                Log.e("上传失败", "clientException" + clientException+serviceException);
                // On failure, ossUrl keeps its previous value, so the button state stays as it
                // was.
                ToastUtils.showToast(reactContext, "图片上传失败，稍后再试");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending refresh so that setButtonBack does not run against the views after the
        // fragment is destroyed.
        mHandler.removeMessages(1);
    }

    /**
     * A new popup is inflated on every call; its camera, gallery and cancel buttons are handled by
     * this fragment's onClick.
     */
    private void showPopwindow() {
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
        popView = LayoutInflater.from(getActivity()).inflate(R.layout.item_pop, null);
        popView.findViewById(R.id.quit_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPop();
            }
        });
        Button btnCamera = (Button) popView.findViewById(R.id.item_choose_camera);
        Button btnPickPhoto = (Button) popView.findViewById(R.id.item_choose_img);
        Button btnCancel = (Button) popView.findViewById(R.id.item_choose_cancel);
        btnCancel.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnPickPhoto.setOnClickListener(this);

        // The popup spans the screen width and wraps its content height; being focusable lets it
        // receive the key events that the back-key listener below handles.
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //popWindow是否获取焦点
        popupWindow.setFocusable(true);
        //设置背景图片
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //点击空白是是否消失
        popupWindow.setOutsideTouchable(true);
        //默认为true
        popupWindow.setTouchable(true);

        // popView is passed only to supply a window token; the popup is anchored to the bottom of
        // the screen.
        popupWindow.showAtLocation(popView, Gravity.BOTTOM, 0, 0);

        //点击虚拟返回键，使其消失
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (popupWindow != null && popupWindow.isShowing())) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Safe to call when no popup was ever created or it is already closed.
     */
    private void dismissPop(){
        if(popupWindow!=null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    /**
     * Emits the event through RCTNativeAppEventEmitter and then finishes the activity if the
     * fragment still has one; this is called from an OkHttp callback thread.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        Logger.e("发送事件");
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
     * Returns width then height; if the file cannot be decoded, BitmapFactory reports -1 for both
     * values.
     */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        /**
         * 最关键在此，把options.inJustDecodeBounds = true;
         * 这里再decodeFile()，返回的bitmap为空
         * ，但此时调用options.outHeight时，已经包含了图片的高了
         */
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options); // 此时返回的bitmap为null
        /**
         *options.outHeight为原始图片的高
         */
        return new int[]{options.outWidth, options.outHeight};
    }
}
