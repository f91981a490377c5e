/*
 * Shows one photo collection in a swipeable pager with a caption, praise/collect/comment controls,
 * long-press saving and a final page of recommended collections, and exchanges events with the
 * React Native side. getData builds a multipart POST for a tag and enqueues it on an OkHttp
 * client. Its callback parses the JSON answer on a background thread and then either posts the
 * image URL list to the handler or runs UI changes through UiThreadUtil. The handler fills
 * data_list, creates or refreshes myPagerAdapter, and then requests recommendations; picking one
 * calls changeData to reload with a new id. Actions that need a user take the id from the static
 * userID or from React Native's local storage table, or else show a login prompt, and one
 * popupWindow field is shared by the save, comment and login popups.
 */
package com.quaverio.photoactivity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.cxxbridge.UiThreadUtil;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaverio.R;
import com.quaverio.circle.richword.MyEditTextView;
import com.quaverio.photoactivity.adapter.ListReommendPhotosAdapter;
import com.quaverio.photoactivity.adapter.ReommendInfoBean;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;
import com.reactnativenavigation.NavigationApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Instances come from getFragment, which sets id and the static userID; onCreate also needs
 * NavigationApplication's React Native host to exist.
 */
public class PhotoViewFragment extends Fragment implements View.OnClickListener {
    private static final int CODE = 3;
    /**
     * Raw list of image URL strings. The pager shows one page more than its size, so an index
     * equal to data_list.size() always means the recommendation page.
     */
    private List data_list;
    private int currentposition;
    private TextView tv_content, tv_praise, tv_comment_number, tv_collec, tv_comment;
    private PopupWindow popupWindow;
    private View popView;
    private MyViewPager mMyViewPager;
    private myPagerAdapter myPagerAdapter;
    private String id;
    private LinearLayout intersction_bottom;
    /**
     * Filled by the initData answer on the OkHttp thread and read later by the handler on the main
     * thread; the counts stay strings and are rewritten in place when praise or collect succeeds.
     */
    private String index, title, descrpition, hasCollected, hasPraised, praise, collectNumber, comment;
    private ImageView iv_collection_logo, iv_come_on_logo;
    private MyEditTextView mMyEditTextView;
    private String editTextContent;//存放不完整评论信息内容
    private ReactInstanceManager mReactInstanceManager;
    private ReactContext reactContext;
    /**
     * Set by the RECOMMEND answer; the recommendation list's item click reads it by row position.
     */
    private List<ReommendInfoBean.DataSetBean.ListBean> data_recommed;
    private ListReommendPhotosAdapter mListReommendPhotosAdapter;
    /**
     * Static, so it is shared by every instance: getFragment overwrites it, and onClick caches the
     * id it reads from storage here for later calls.
     */
    private static String userID;
    private Gson gson;
    /**
     * Taken lazily from OkHttpClientProvider on the first getData call; loadImage uses it
     * directly, which works because initView always calls getData before any save popup can
     * appear.
     */
    private OkHttpClient client;
    /**
     * Table that ReactDatabaseSupplier serves to React Native's AsyncStorage; getUserIdforSQL
     * scans it for the "userId" key.
     */
    private String TABLE_CATALYST = "catalystLocalStorage";
    /**
     * The Message.what that marks a parsed image list for the handler.
     */
    private int DATA_OK = 1;
    /**
     * Starts false and is flipped by tapping a photo; onPageSelected only re-shows the caption
     * while it is true.
     */
    private boolean contentShown;
    private HashSet<String> set;//非重复集合
    private ImageView im_photo_view_share;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data_list = new ArrayList();
        // id is restored here only when the system recreates the fragment; on a fresh start it was
        // already set by getFragment.
        if (savedInstanceState != null) {
            id = savedInstanceState.getString("id");
        }
        // The current context can be null if React Native has not built one yet; both sendEvent
        // overloads check for that and drop the event.
        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        // 得到ReactContext
        reactContext = mReactInstanceManager.getCurrentReactContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_photo_view, parent, false);
        // initView starts the detail request, so the view must be inflated first.
        initView(view);
        return view;
    }

    //初始化控件方法
    private void initView(View view) {
        mMyViewPager = (MyViewPager) view.findViewById(R.id.act_photo_view_pager);
        // Without a user id, the literal id 10579 is sent in its place. The request can start
        // before the text views are looked up, because its answer reaches the UI only through the
        // handler, after initView has returned.
        if (TextUtils.isEmpty(userID)) {
            // parentId "0" and the empty content are ignored for this tag, since only the
            // imageCollection tag adds them to the body.
            getData(id, "10579", "0", "", "initData", "/api/v2/image/detail.json");
        } else {
            getData(id, userID, "0", "", "initData", "/api/v2/image/detail.json");
        }
        iv_collection_logo = (ImageView) view.findViewById(R.id.iv_collection_logo);
        iv_come_on_logo = (ImageView) view.findViewById(R.id.iv_come_on_logo);
        iv_collection_logo.setOnClickListener(this);
        iv_come_on_logo.setOnClickListener(this);
        intersction_bottom = (LinearLayout) view.findViewById(R.id.intersction_bottom);
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_collec = (TextView) view.findViewById(R.id.tv_collec);
        tv_praise = (TextView) view.findViewById(R.id.tv_praise);
        tv_comment_number = (TextView) view.findViewById(R.id.tv_comment_number);
        tv_comment = (TextView) view.findViewById(R.id.tv_comment);
        // Lets a long description scroll inside the caption view.
        tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        view.findViewById(R.id.im_photo_view_back).setOnClickListener(this);
        view.findViewById(R.id.ll_assess).setOnClickListener(this);
        view.findViewById(R.id.ll_come_on).setOnClickListener(this);
        view.findViewById(R.id.ll_message).setOnClickListener(this);
        view.findViewById(R.id.ll_start).setOnClickListener(this);
        //设置viewPager界面间距
        int pageMargin = (int) (getResources().getDisplayMetrics().density * 10);
        mMyViewPager.setPageMargin(pageMargin);
        mMyViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The recommendation page has no image, so the caption hides there.
                if (position == data_list.size()) {
                    tv_content.setVisibility(View.INVISIBLE);
                } else {
                    // Leaves the caption hidden unless the user tapped it on before.
                    if (contentShown) {
                        tv_content.setVisibility(View.VISIBLE);
                    }
                    //判断并设置viewPager 上方显示页数和总数
                    tv_content.setText(Html.fromHtml("<b><big><font color=#FFA500>" + (position + 1) + "</b><big/><font/><small>/" + data_list.size() + "    " + descrpition + "<small/>"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can restore the collection id after recreation.
        outState.putString("id", id);
    }

    //生成Fragment对象
    public static PhotoViewFragment getFragment(Bundle bundle) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        try {
            // React Native may pass the id as a non-String; it is turned into text, so for example
            // an Integer 12 becomes "12".
            Object object = bundle.get("id");
            if (object instanceof String) {
                fragment.id = (String) object;
            } else {
                fragment.id = object + "";
            }
            // Overwrites the static id for all instances; when the key is absent it becomes null
            // and the first load sends the fixed id.
            userID = bundle.getString("userId");
        } catch (Exception e) {
            Logger.e(e.toString() + "//获取bundle文件失败");
        }
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // The three user actions share one pattern: use userID, else read it from storage and
        // cache it in the static field, else show the login prompt.
        switch (v.getId()) {
            //点赞
            case R.id.ll_come_on:
                if (TextUtils.isEmpty(userID)) {
                    String userIdforSQL = getUserIdforSQL();
                    if (!TextUtils.isEmpty(userIdforSQL)) {
                        userID = userIdforSQL;
                        Logger.e("从数据库加载" + userIdforSQL);
                        // The server toggles the praise; its retCnMessage tells the callback
                        // whether the praise was added or withdrawn.
                        getData(id, userID, "", "", "PRAISE", "/api/v1/image/praise.json");
                    } else {
                        goToLogin();
                    }
                } else {
                    getData(id, userID, "", "", "PRAISE", "/api/v1/image/praise.json");
                }
                break;
            //评价
            case R.id.ll_assess:
                if (TextUtils.isEmpty(userID)) {
                    String userIdforSQL = getUserIdforSQL();
                    if (!TextUtils.isEmpty(userIdforSQL)) {
                        userID = userIdforSQL;
                        // Only opens the comment editor; the comment is sent from the popup's own
                        // send button or keyboard action.
                        showPopwindow();
                    } else {
                        goToLogin();
                    }
                } else {
                    showPopwindow();
                }

                break;
            //收藏
            case R.id.ll_start:
                if (TextUtils.isEmpty(userID)) {
                    String userIdforSQL = getUserIdforSQL();
                    if (!TextUtils.isEmpty(userIdforSQL)) {
                        userID = userIdforSQL;
                        Logger.e("从数据库加载" + userIdforSQL);
                        // The tag must match the "COLLERCT" string tested in getData's callback
                        // exactly, or the answer is ignored.
                        getData(id, userID, "", "", "COLLERCT", "/api/v1/image/collect.json");
                    } else {
                        goToLogin();
                    }
                } else {
                    getData(id, userID, "", "", "COLLERCT", "/api/v1/image/collect.json");
                }
                break;
            //跳转评论
            case R.id.ll_message:
                // The comment list lives on the React Native side; the collection id goes out as a
                // plain string.
                sendEvent(reactContext, "GoToComment", id);
                break;
            //去登录
            case R.id.threebut_ok:
                // Closes the login prompt first, then asks the React Native side to show login,
                // passing the collection id.
                closePopupWindow();
                sendEvent(reactContext, "GoToLogin", id);
                break;
            case R.id.threebut_cancel:
                closePopupWindow();
                break;
            default:
                break;
        }
    }

    //向RN传递字符串
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           String params) {
        // A missing context is logged and the event is dropped rather than thrown.
        if (reactContext == null) {
            Log.e("reactContext", "reactContext is null");
        } else {
            try {
                // Exceptions from the bridge are caught here, so callers never see them, including
                // callers on OkHttp threads.
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            } catch (Exception e) {
                Logger.e("sendEvent" + e.toString());
            }
        }
    }

    //向RN传值
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // Unlike the String overload, a missing context drops the event without a log line.
        if (reactContext == null) {
            return;
        }
        try {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {
            Logger.e("sendEvent" + e.toString());
        }
    }

    /**
     * Clearing and notifying first leaves only the recommendation page (count 1) until the new
     * list arrives; POSITION_NONE makes the pager rebuild every page.
     */
    private void changeData(String id) {
        data_list.clear();
        myPagerAdapter.notifyDataSetChanged();
        try {
            // userID may still be null here; getData then leaves the userId part out of the body.
            getData(id, userID, "", "", "initData", "/api/v2/image/detail.json");
        } catch (Exception e) {
            Logger.e(e.toString());
        }


    }

    //长按保存的弹出框
    private void showPopSave(final String popUrl) {
        // Replaces the shared popView and popupWindow, so any earlier popup can no longer be
        // dismissed through these fields.
        popView = LayoutInflater.from(getActivity()).inflate(R.layout.save_pop, null);
        Button but_back = (Button) popView.findViewById(R.id.but_back);
        Button but_save = (Button) popView.findViewById(R.id.but_save);
        but_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        but_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the popup at once; the download and save then run in the background.
                if ((popupWindow != null) && (popupWindow.isShowing())) {
                    popupWindow.dismiss();
                }
                loadImage(popUrl);
            }
        });
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // A background drawable is required on older Android versions for outside touches to
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Consumes the back key only while this popup is showing.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    //图片异步加载（OKTTP）
    public void loadImage(final String url) {
        // The thread only enqueues the call, and OkHttp runs it on its own dispatcher, so the
        // thread ends almost at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(url).build();
                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("图片缓存失败", "图片缓存失败");
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        InputStream is = null;
                        try {
                            is = response.body().byteStream();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            final Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                            UiThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted to the UI thread because saving ends with toasts.
                                    saveImageToGallery(getActivity(), bitmap);

                                }
                            });
                        } catch (Exception e) {
                            Log.e("图片缓存失败", "图片获取失败" + e.toString());
                        } finally {
                            // Closes the stream even when decoding or posting fails.
                            if (is != null) {
                                is.close();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    //保存到本地
    public static void saveImageToGallery(Context context, Bitmap bmp) {
        // A null bitmap only shows the failure toast.
        if (bmp == null) {
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "PhotoClub");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Named from the current time in milliseconds, so successive saves produce distinct files.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // 其次把文件插入到系统图库
        try {
            // insertImage adds a separate MediaStore entry; a failure there is only printed, and
            // the success toast still shows.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Toast.makeText(context, "图片保存成功", Toast.LENGTH_SHORT).show();
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));

        //回收图片
        if (!bmp.isRecycled()) {
            bmp.recycle();
            System.gc();
        }

    }


    //获取数据
    public void getData(String id, String userId, String parentId, String content, final String tag, final String URL) {
        //创建请求体
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        //评价方法专用
        if (tag.equals("imageCollection")) {
            // Only comment submission (tag imageCollection) sends parentId and the comment text.
            builder.addFormDataPart("parentId", parentId);
            builder.addFormDataPart("content", content);//评论内容
        }
        if (tag.equals("RECOMMEND")) {
            // Recommendations are keyed by imageCollectionId and always ask for 3 items, in place
            // of the id and userId parts.
            builder.addFormDataPart("imageCollectionId", id);
            builder.addFormDataPart("count", "3");
        } else {
            //公用参数
            builder.addFormDataPart("id", id);//图集Id
            // Empty or null user ids are left out of the body rather than sent blank.
            if (!TextUtils.isEmpty(userId)) {
                builder.addFormDataPart("userId", userId);//用户Id
            }
        }
        final MultipartBody body = builder.build();
        // The endpoint path is appended to one fixed host.
        final Request request = new Request.Builder().url("http://www.photo-club.example:80" + URL).post(body).build();
        // First use picks up React Native's shared OkHttp client; loadImage reuses it.
        if (client == null) {
            client = OkHttpClientProvider.getOkHttpClient();
        }
        // As in loadImage, the thread only enqueues; the callback runs on an OkHttp worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e("IOException " + e.toString());
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The answer must be a JSON object with retCnMessage and retCode; any
                        // retCode other than "0000" ends the callback with no UI change.
                        String result = response.body().string();
                        JsonObject obj = new JsonParser().parse(result).getAsJsonObject();
                        String retCnMessage = obj.get("retCnMessage").getAsString();
                        String retCode = obj.get("retCode").getAsString();
                        if (!retCode.equals("0000")) {
                            return;
                        }
                        if (tag.equals("initData")) {
                            // initData reads dataSet.imageCollection and stores its fields before
                            // any UI is touched.
                            JsonObject dataSet = (JsonObject) obj.get("dataSet");
                            JsonObject imageCollection = dataSet.getAsJsonObject("imageCollection");
                            descrpition = imageCollection.get("descrpition").getAsString();
                            title = imageCollection.get("title").getAsString();

                            try {
                                // toString keeps the raw JSON text, so a boolean true becomes
                                // "true", which the handler compares against; a JSON string would
                                // keep its quotes.
                                hasCollected = imageCollection.get("hasCollected").toString();
                                hasPraised = imageCollection.get("hasPraised").toString();
                            } catch (EmptyStackException e) {
                                e.printStackTrace();
                            }
                            praise = imageCollection.get("praise").getAsString();
                            collectNumber = imageCollection.get("collectNumber").getAsString();
                            comment = imageCollection.get("comment").getAsString();
                            // Created here and reused by the RECOMMEND branch; that branch runs
                            // only after this one, because the handler requests recommendations
                            // once the images arrive.
                            gson = new Gson();
                            JsonArray imagePojos = imageCollection.getAsJsonArray("imagePojos");
                            //得到imagePojos是一个数组，交给主线程放入data_list
                            List urls = new ArrayList();
                            // Each element is mapped to PhotoDetailBean, and only its URL is kept,
                            // in server order.
                            for (JsonElement e : imagePojos) {
                                PhotoDetailBean photoDetailBean = gson.fromJson(e, PhotoDetailBean.class);
                                String url = photoDetailBean.getUrl();
                                urls.add(url);
                            }
                            // Sends the title, description and first image URL to React Native as
                            // the TitleAndDes event.
                            WritableMap params = Arguments.createMap();
                            params.putString("descrpition", descrpition);
                            params.putString("imageUrl", urls.get(0) + "");
                            params.putString("title", title);
                            sendEvent(reactContext, "TitleAndDes", params);
                            // data_list and the pager may only be touched on the main thread, so
                            // the URL list goes through the handler.
                            Message msg = new Message();
                            msg.what = DATA_OK;
                            msg.obj = urls;
                            handler.sendMessage(msg);
                        }

                        // The server's message text decides the case; any other message leaves the
                        // icon and count unchanged.
                        if (tag.equals("PRAISE")) {
                            if (retCnMessage.equals("点赞成功")) {
                                UiThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(getActivity(), "你给我加油，你果然爱我");
                                        iv_come_on_logo.setImageDrawable(getResources().getDrawable(R.drawable.come_on_logo3x));
                                        // Only counts shorter than four characters are adjusted:
                                        // "999" becomes "1000", while "1000" stays as the server
                                        // sent it.
                                        if (praise.length() < 4) {
                                            praise = Integer.parseInt(praise) + 1 + "";
                                        }
                                        tv_praise.setText(praise);
                                    }
                                });
                            }
                            if (retCnMessage.equals("取消点赞")) {
                                UiThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(getActivity(), "你刚刚收回了一滴油");
                                        iv_come_on_logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_can));
                                        if (praise.length() < 4) {
                                            praise = Integer.parseInt(praise) - 1 + "";
                                        }
                                        tv_praise.setText(praise);
                                    }
                                });
                            }
                        }
                        // Collect toggles the same way as praise, with the same four-character
                        // rule on the count.
                        if (tag.equals("COLLERCT")) {
                            if (retCnMessage.equals("取消收藏")) {
                                UiThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(getActivity(), "收藏已取消，你有点傲娇");
                                        iv_collection_logo.setImageDrawable(getResources().getDrawable(R.drawable.un_collection_logo3x));
                                        // For example, "12" becomes "11", while a count of four or
                                        // more characters stays unchanged.
                                        if (collectNumber.length() < 4) {
                                            collectNumber = Integer.parseInt(collectNumber) - 1 + "";
                                        }
                                        tv_collec.setText(collectNumber);
                                    }
                                });
                            }
                            if (retCnMessage.equals("收藏成功")) {
                                UiThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(getActivity(), "收藏成功，果然是老司机");
                                        iv_collection_logo.setImageDrawable(getResources().getDrawable(R.drawable.collection_logo3x));
                                        if (collectNumber.length() < 4) {
                                            collectNumber = Integer.parseInt(collectNumber) + 1 + "";
                                        }
                                        tv_collec.setText(collectNumber);
                                    }
                                });
                            }
                        }
                        //跳转到评价界面
                        if (tag.equals("imageCollection")) {
                            // Once a comment is accepted, the React Native comment screen opens
                            // for this collection.
                            UiThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendEvent(reactContext, "GoToComment", id);
                                }
                            });
                        }
                        if (tag.equals("RECOMMEND")) {
                            // The whole body is parsed again into ReommendInfoBean; the adapter is
                            // built on the OkHttp thread but attached on the UI thread.
                            ReommendInfoBean reommendInfoBean = gson.fromJson(result, ReommendInfoBean.class);
                            data_recommed = reommendInfoBean.getDataSet().getList();
                            mListReommendPhotosAdapter = new ListReommendPhotosAdapter(getActivity(), data_recommed);
                            UiThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list exists only if the pager has already built its last
                                    // page; otherwise instantiateItem attaches this adapter when
                                    // it builds that page.
                                    ListView listView = (ListView) mMyViewPager.findViewById(R.id.lv_recommend);
                                    if (listView != null) {
                                        listView.setAdapter(mListReommendPhotosAdapter);
                                    }
                                }
                            });
                        }


                    }
                });
            }
        }).start();


    }


    /**
     * ViewPager左右去加载数据适配器，最后一页显示推荐图集
     */
    public class myPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            // One extra page holds the recommendations; for example, 5 images give 6 pages.
            return data_list.size() + 1;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // The last index builds the recommendation page instead of an image.
            if (position == data_list.size()) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.photo_recommend, null, false);
                ListView listView = (ListView) view.findViewById(R.id.lv_recommend);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Here position is the tapped row, not the pager page; the new collection
                        // loads through changeData.
                        changeData(data_recommed.get(position).getId() + "");
                        // The field is updated right after the request starts; the handler's
                        // recommendation request reads it later, so it uses the new id.
                        PhotoViewFragment.this.id = data_recommed.get(position).getId() + "";
                    }
                });
                // The adapter is still null if recommendations have not arrived; the RECOMMEND
                // callback attaches it later.
                listView.setAdapter(mListReommendPhotosAdapter);
                container.addView(view);
                return view;
            }
            PhotoView imageView = new PhotoView(container.getContext());
            imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // Each tap on a photo shows or hides the caption and records the choice for
                    // onPageSelected.
                    if (contentShown) {
                        tv_content.setVisibility(View.INVISIBLE);
                        contentShown = false;
                    } else {
                        tv_content.setVisibility(View.VISIBLE);
                        contentShown = true;
                    }
                }
            });

            imageView.setLongClickable(true);
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.e("图片长按击", "" + v.getId());
                    // Offers to save this page's URL; returning false lets other long-click
                    // handling continue.
                    showPopSave(data_list.get(position) + "");
                    return false;
                }
            });
            // Glide fetches and decodes the URL in the background and fills the view when ready.
            Glide.with(getActivity()).load(data_list.get(position)).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page,
            // which is needed because the list is replaced as a whole.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity comparison is enough.
            return view == object;
        }
    }

    //主要实现主线程更新UI
    private Handler handler = new Handler() {
        // The handler is bound to the looper of the thread that constructs the fragment; the
        // network callbacks reach the pager only through it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the URL list built by the initData branch.
            if (msg.what == DATA_OK) {
                // each answer is a whole collection: a later one replaces an earlier one
                data_list.clear();
                data_list.addAll((List) msg.obj);
                try {
                    // The first load creates and sets the adapter; later loads from changeData
                    // reuse it and jump back to the first page without animation.
                    if (myPagerAdapter != null) {
                        Log.e("myPagerAdapter ", "myPagerAdapter!=null");
                        try {
                            myPagerAdapter.notifyDataSetChanged();
                            mMyViewPager.setCurrentItem(0, false);
                            tv_content.setVisibility(View.VISIBLE);
                            //当加载刷新图集时去获取同图集推荐图片内容
                            getData(id, userID, "", "", "RECOMMEND", "/api/v2/image/recommend.json");
                        } catch (Exception e) {
                            Logger.e(e.toString());
                        }
                    } else {
                        myPagerAdapter = new myPagerAdapter();
                        mMyViewPager.setAdapter(myPagerAdapter);
                        // Recommendations are requested only after the images, so the gson used by
                        // that branch already exists.
                        getData(id, userID, "", "", "RECOMMEND", "/api/v2/image/recommend.json");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counts the server did not send show as "0".
                tv_praise.setText(praise == null ? ("0") : praise);
                tv_comment_number.setText(comment == null ? ("0") : comment);
                tv_collec.setText(collectNumber == null ? ("0") : collectNumber);
                // After any load the caption shows page 1 of the new total.
                tv_content.setText(Html.fromHtml("<b><big><font color=#FFA500>" + 1 + "</b><big/><font/><small>/" + data_list.size() + "    " + descrpition + "<small/>"));
                // Compares against the "true" text kept by toString in the initData branch.
                if (hasCollected.equals("true")) {
                    iv_collection_logo.setImageDrawable(getResources().getDrawable(R.drawable.collection_logo3x));
                } else {
                    iv_collection_logo.setImageDrawable(getResources().getDrawable(R.drawable.un_collection_logo3x));
                }
                if (hasPraised.equals("true")) {
                    iv_come_on_logo.setImageDrawable(getResources().getDrawable(R.drawable.come_on_logo3x));
                } else {
                    iv_come_on_logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_can));
                }
            }
        }
    };

    /**
     * 评论编辑框popWindow
     */
    private void showPopwindow() {
        // Each call builds a new editor popup and replaces the shared popView and popupWindow.
        popView = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_pop, null);
        mMyEditTextView = (MyEditTextView) popView.findViewById(R.id.et_photo_view_content);
        Button btn_send = (Button) popView.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only text shows a hint toast and keeps the popup open.
                if (!TextUtils.isEmpty(mMyEditTextView.getText().toString().trim())) {
                    getData(id, userID, "0", mMyEditTextView.getText().toString().trim(), "imageCollection", "/api/v1/comment/imageCollection/add.json");
                    // The field is cleared before closePopupWindow stores the draft, so a sent
                    // comment is not restored next time.
                    mMyEditTextView.setText("");
                    closePopupWindow();
                } else {
                    ToastUtils.showToast(getActivity(), "输入评价内容");
                }
            }
        });
        //   设置EditText输入格式为可换行
        mMyEditTextView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mMyEditTextView.setGravity(Gravity.TOP);
        mMyEditTextView.setSingleLine(false);
        mMyEditTextView.setHorizontallyScrolling(false);
        //触发返回弹出框消失事件
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.e(v.getId() + keyCode + event.toString());
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    //如果在评论过程中点击返回，则记录数据
                    editTextContent = mMyEditTextView.getText().toString().trim();
                    Logger.e(event + "返回按键");
                    if ((popupWindow != null) && (popupWindow.isShowing())) {
                        popupWindow.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        // 检查editText是否存在数据
        if (!TextUtils.isEmpty(editTextContent)) {
            mMyEditTextView.setText(editTextContent);
        }

        mMyEditTextView.setFocusable(true);
        mMyEditTextView.setOnBackStateLinstener(new MyEditTextView.OnBackStateLinstener() {
            @Override
            public void backKey() {
                closePopupWindow();
            }
        });
        //弹出软键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggling shows the soft keyboard when it is hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        mMyEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME_NULL covers Enter from a hardware keyboard. Any other action, or empty text,
                // just closes the popup, and closePopupWindow keeps the draft.
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) && !TextUtils.isEmpty(view.getText().toString().trim())) {
                    // 点击虚拟键盘发送文本信息
                    getData(id, userID, "0", view.getText().toString().trim(), "imageCollection", "/api/v1/comment/imageCollection/add.json");
                    view.setText("");
                    closePopupWindow();
                } else {
                    closePopupWindow();
                }

                return false;
            }
        });

        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可获得焦点
        popupWindow.setFocusable(true);
        // Resizing keeps the popup above the soft keyboard.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        // 设置popWindow出现和消失动画
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        // 在底部显示弹出窗体
        popupWindow.showAtLocation(popView, Gravity.BOTTOM, 0, 0);

    }

    //关闭弹出框
    void closePopupWindow() {
        Log.e("closePopupWindow", "closePopupWindow");
        // The draft is saved on every close, including the login prompt's buttons, once a comment
        // editor has existed.
        if (mMyEditTextView != null) {
            editTextContent = mMyEditTextView.getText().toString().trim();
        }
        // Dismisses whichever popup last took the shared field.
        if ((popupWindow != null) && (popupWindow.isShowing())) {
            popupWindow.dismiss();
        }
    }

    //从数据库加载userId
    public String getUserIdforSQL() {
        // Scans every row and returns the value of the first row whose key is "userId", or null
        // when there is none.
        String userId = null;
        ReactDatabaseSupplier mReactDatabaseSupplier = ReactDatabaseSupplier.getInstance(getActivity());
        SQLiteDatabase db = mReactDatabaseSupplier.get();
        // Queries all columns of all rows; an empty table leaves the loop at once and returns
        // null.
        Cursor c = db.query(TABLE_CATALYST, null, null, null, null, null, null);//查询并获得游标
        while (c.moveToNext()) {//遍历游标
            String key = c.getString(c.getColumnIndex("key"));
            if (key.equals("userId")) {
                userId = c.getString(c.getColumnIndex("value"));
                break;
            } else {
                userId = null;
            }
        }
        // Only the cursor is closed; the database stays open because the supplier owns it.
        c.close();
        return userId;
    }

    /**
     * Shows a centered login prompt whose buttons are routed to onClick, where threebut_ok and
     * threebut_cancel are handled.
     */
    private void goToLogin() {
        popView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_pager_three, null);
        TextView threetv_des = (TextView) popView.findViewById(R.id.threetv_des);
        threetv_des.setText("您还没有登录，去登录？");
        View threerl = popView.findViewById(R.id.rl_dialog_centent_ok);
        // A transparent background lets the popup's own layout show through.
        threerl.setBackgroundColor(Color.TRANSPARENT);
        View threebut_cancel = popView.findViewById(R.id.threebut_cancel);
        View threebut_ok = popView.findViewById(R.id.threebut_ok);
        threebut_cancel.setOnClickListener(this);
        threebut_ok.setOnClickListener(this);
        //触发返回弹出框消失事件
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.e(v.getId() + keyCode + event.toString());
                // Back dismisses the prompt and consumes the key only while it is showing.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if ((popupWindow != null) && (popupWindow.isShowing())) {
                        popupWindow.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可获得焦点
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // 居中显示弹出窗体
        popupWindow.showAtLocation(popView, Gravity.CENTER, 0, 0);
    }
}
