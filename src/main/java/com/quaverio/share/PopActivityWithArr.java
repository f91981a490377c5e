/*
 * Shows a share popup in which each of five platform buttons has its own share settings, passed as
 * MyMap extras under the keys QQ, QZONE, WEIXIN, WEIXIN_CIRCLE and SINA. onCreate unwraps each one
 * into a HashMap. On a tap, onClick reads that platform's shareType and routes to shareImg,
 * shareLink, shareVoid or shareTxt, each of which builds Umeng media from the map's keys and
 * starts a ShareAction for the matching SHARE_MEDIA target. All four methods report to
 * umShareListener, whose success case notifies JavaScript through sendEvent on the React context
 * taken in onCreate. On Android M and later, the popup asks for storage and fine-location
 * permissions as soon as it opens.
 */
package com.quaverio.share;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quaverio.R;
import com.quaverio.utils.MyMap;
import com.orhanobut.logger.Logger;
import com.reactnativenavigation.NavigationApplication;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PopActivityWithArr extends Activity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    private ReactInstanceManager mReactInstanceManager;
    private ReactContext reactContext;

    /**
     * Per-platform settings unwrapped in onCreate. onClick reads shareType from them, and the
     * share methods read imgUrl, linkUrl, videoUrl, title, desc and contentTxt.
     */
    private HashMap qq;
    private HashMap qzone;
    private HashMap weixin;
    private HashMap weixin_circle;
    private HashMap sina;

    private final int POP_CODE = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_with_arr);


        findViewById(R.id.ll_big_arr).setOnClickListener(this);
        findViewById(R.id.qq_arr).setOnClickListener(this);
        findViewById(R.id.weixin_arr).setOnClickListener(this);
        findViewById(R.id.weixin_circle_arr).setOnClickListener(this);
        findViewById(R.id.sina_arr).setOnClickListener(this);
        findViewById(R.id.qzone_arr).setOnClickListener(this);

        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        reactContext = mReactInstanceManager.getCurrentReactContext();
        Intent intent = getIntent();
        // Every one of the five keys must be present as a MyMap. A missing key leaves null in its
        // local, and the matching getMap call below throws, ending onCreate.
        Bundle bundle = intent.getExtras();
        MyMap qq_arr = (MyMap) bundle.get("QQ");
        MyMap qzone_arr = (MyMap) bundle.get("QZONE");
        MyMap weixin_arr = (MyMap) bundle.get("WEIXIN");
        MyMap weixin_circle_arr = (MyMap) bundle.get("WEIXIN_CIRCLE");
        MyMap sina_arr = (MyMap) bundle.get("SINA");

        qq = qq_arr.getMap();
        qzone = qzone_arr.getMap();
        weixin = weixin_arr.getMap();
        weixin_circle = weixin_circle_arr.getMap();
        sina = sina_arr.getMap();

           // Runtime permission requests exist only from Android M (API 23). On older versions
           // permissions are granted at install, so the check is skipped.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkTakeMediaPermission();
            }

    }

    /**
     * Does nothing when all three permissions are already held. Otherwise it shows the rationale
     * and requests the missing ones under POP_CODE.
     */
    @AfterPermissionGranted(POP_CODE)
    private void checkTakeMediaPermission(){
        // Location is requested alongside the two storage permissions, so all three must be
        // granted before this method returns without asking again.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, permissions)){
            EasyPermissions.requestPermissions(this, "您需要授权权限，才能进行分享功能",
                    POP_CODE, permissions);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Some permissions have been granted
        Log.e("EasyPermissions", "onPermissionsGranted:" + perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Some permissions have been denied
        Log.e("EasyPermissions", "没有授权:" + perms);



        // Once the user has chosen not to be asked again, only the system settings screen can
        // grant the permissions. The dialog leads the user there, titled and explained by the
        // given text and string resource.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)){
            //这个方法是跳转权限授予界面
            new AppSettingsDialog.Builder(this)
                    .setTitle("注册权限")
                    .setRationale(R.string.permissionApply)
                    .build()
                    .show();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 将返回结果交给友盟分享处理
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Umeng needs these results to finish shares that come back through another app's activity
        // before umShareListener is called.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        Log.d("result", "onActivityResult");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ll_big_arr:
                finish();
                overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
                break;
            case R.id.weixin_arr:
                // shareType picks the share method. The four checks are separate ifs: a value such
                // as "gif" matches none and shares nothing, and a missing shareType makes equals
                // throw. Every platform case below follows the same pattern.
                if (weixin.get("shareType").equals("img")){
                    shareImg(weixin, SHARE_MEDIA.WEIXIN);
                }
                if (weixin.get("shareType").equals("link")){
                    shareLink(weixin, SHARE_MEDIA.WEIXIN);
                }
                if (weixin.get("shareType").equals("video")){
                    shareVoid(weixin, SHARE_MEDIA.WEIXIN);
                }
                if (weixin.get("shareType").equals("txt")){
                    shareTxt(weixin, SHARE_MEDIA.WEIXIN);
                }

                break;


            case R.id.sina_arr:

                if (sina.get("shareType").equals("img")){
                    shareImg(sina, SHARE_MEDIA.SINA);
                }
                if (sina.get("shareType").equals("link")){
                    shareLink(sina, SHARE_MEDIA.SINA);
                }
                if (sina.get("shareType").equals("video")){
                    shareVoid(sina, SHARE_MEDIA.SINA);
                }
                if (sina.get("shareType").equals("txt")){
                    shareTxt(sina, SHARE_MEDIA.SINA);
                }


                break;

            case R.id.weixin_circle_arr:
                if (weixin_circle.get("shareType").equals("img")){
                    shareImg(weixin_circle,SHARE_MEDIA.WEIXIN_CIRCLE);
                }
                if (weixin_circle.get("shareType").equals("link")){
                    shareLink(weixin_circle,SHARE_MEDIA.WEIXIN_CIRCLE);
                }
                if (weixin_circle.get("shareType").equals("video")){
                    shareVoid(weixin_circle,SHARE_MEDIA.WEIXIN_CIRCLE);
                }
                if (weixin_circle.get("shareType").equals("txt")){
                    shareTxt(weixin_circle,SHARE_MEDIA.WEIXIN_CIRCLE);
                }

                break;

            case R.id.qq_arr:
                Log.e("=======",weixin.toString()+"00000");
                Log.e("String",(String) qq.get("shareType")+"");
                if (qq.get("shareType").equals("img")){
                    shareImg(qq, SHARE_MEDIA.QQ);
                }
                if (qq.get("shareType").equals("link")){
                    shareLink(qq, SHARE_MEDIA.QQ);
                }
                if (qq.get("shareType").equals("video")){
                    shareVoid(qq, SHARE_MEDIA.QQ);
                }
                if (qq.get("shareType").equals("txt")){
                    shareTxt(qq, SHARE_MEDIA.QQ);
                }

                break;

            case R.id.qzone_arr:
                Log.e("=======",weixin.toString()+"00000");
                if (qzone.get("shareType").equals("img")){
                    shareImg(qzone, SHARE_MEDIA.QZONE);
                }
                if (qzone.get("shareType").equals("link")){
                    shareLink(qzone, SHARE_MEDIA.QZONE);
                }
                if (qzone.get("shareType").equals("video")){
                    shareVoid(qzone, SHARE_MEDIA.QZONE);
                }
                if (qzone.get("shareType").equals("txt")){
                    shareTxt(qzone, SHARE_MEDIA.QZONE);
                }

                break;


            default:
                break;
        }

    }

    /**
     * 纯文本分享
     */
    public void shareTxt(Map map, SHARE_MEDIA media){

        // Text-only share: desc is the whole message and no media is attached.
        new ShareAction(PopActivityWithArr.this)
                .setPlatform(media)
                .withText((String)map.get("desc"))
                .setCallback(umShareListener)
                .share();
    }
    /**
     * 视频分享
     */
    public void shareVoid(Map map, SHARE_MEDIA media) {

        // The bundled thumb drawable previews the imgUrl image, and that image is the video's
        // thumbnail.
        UMImage thumb = new UMImage(this, R.drawable.thumb);
        UMImage image = new UMImage(this, (String) map.get("imgUrl"));
        image.setThumb(thumb);
        // videoUrl is the shared video link. title and desc describe the video, and contentTxt is
        // sent as separate accompanying text.
        UMVideo video = new UMVideo((String) map.get("videoUrl"));


        video.setTitle((String)map.get("title"));//视频的标题
        video.setThumb(image);  //视频的缩略图
        video.setDescription((String)map.get("desc"));//视频的描述

        new ShareAction(this)
                .setPlatform(media)
                .withText((String) map.get("contentTxt"))
                .withMedia(video)
                .setCallback(umShareListener)
                .share();
    }
    /**
     * 链接分享
     */
    public void shareLink(Map map, SHARE_MEDIA media) {


        // Keys are used as follows: imgUrl is the thumbnail, linkUrl the link target, title the
        // link title and desc the description. Joining with "" turns a missing key into the string
        // "null", so the drawable fallback below checks for a missing imgUrl as well as an empty one.
        String thumb = map.get("imgUrl")+"";
        String linkUrl = map.get("linkUrl")+"";

        String title = map.get("title")+"";

        String description = map.get("desc")+"";

        Logger.e(thumb+" // "+linkUrl+" // "+title+" // "+description);
        UMImage image;

        // For example, no imgUrl key gives thumb the text "null", which is not empty, so the null
        // check is what selects the drawable. An imgUrl of "" selects it through isEmpty instead.
        if (map.get("imgUrl") != null && !TextUtils.isEmpty(thumb)){
            image = new UMImage(PopActivityWithArr.this, thumb);
        } else {
            image = new UMImage(PopActivityWithArr.this, R.drawable.ic_quaverio);
        }
        // linkUrl, title and desc are the joined strings, so a missing key is sent as the literal
        // text "null" rather than left unset.
        UMWeb web = new UMWeb(linkUrl);
        web.setTitle(title);//标题
        web.setThumb(image);  //缩略图
        web.setDescription(description);//描述

         // Unlike shareImg and shareVoid, no text is attached; the web card alone carries title,
         // description and thumbnail.
         new ShareAction(this)
                .setPlatform(media)
                .withMedia(web)
                .setCallback(umShareListener)
                .share();

    }
    /**
     * 图片分享
     */
    public void shareImg(Map map, SHARE_MEDIA media) {

        // Image share with desc as text, with the bundled thumb drawable as the image's thumbnail.
        UMImage thumb = new UMImage(this, R.drawable.thumb);
        UMImage image = new UMImage(this, (String) map.get("imgUrl"));
        image.setThumb(thumb);
        // The image carries the bundled thumb drawable, and desc goes with it as text.
        new ShareAction(this)
                .setPlatform(media)
                .withText((String)map.get("desc"))
                .withMedia(image)
                .setCallback(umShareListener)
                .share();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so that these animations apply whenever the popup leaves the
        // foreground.
        overridePendingTransition(R.anim.popshow_anim, R.anim.pophidden_anim);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Umeng share state held for this activity after the activity's own teardown.
        UMShareAPI.get(this).release();

    }


    /**
     * 往 JS 端发送事件
     *
     * @param reactContext ReactContext
     * @param eventName    事件名
     * @param params       参数
     */
    private void sendEvent(final ReactContext reactContext, final String eventName, @Nullable final WritableMap params) {
        // The emit happens on a new background thread. The final parameters let that thread use
        // the context, event name and params after this method returns.
        new Thread(new Runnable() {
            public void run() {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        }).start();
    }


    /**
     * One params map serves the whole listener, with "platform" holding the string form of the
     * SHARE_MEDIA value. Every outcome except onStart closes the popup.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        WritableMap params = Arguments.createMap();

        @Override
        public void onResult(SHARE_MEDIA medium) {
            Toast.makeText(PopActivityWithArr.this, "分享成功啦", Toast.LENGTH_SHORT).show();
            params.putString("platform", "" + medium);
            // Only a success reaches JavaScript. For example, a QZONE success emits
            // UMShareResultDeviceEvent with platform set to "QZONE". Error and cancel only show a
            // toast and close.
            sendEvent(reactContext, "UMShareResultDeviceEvent", params);
            finish();
        }

        @Override
        public void onError(SHARE_MEDIA medium, Throwable throwable) {
            Toast.makeText(PopActivityWithArr.this, "分享失败啦", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onCancel(SHARE_MEDIA medium) {
            Toast.makeText(PopActivityWithArr.this, " 分享取消了", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };


}
