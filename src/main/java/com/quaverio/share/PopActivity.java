/*
 * Shows a share popup that reads a title, description, image URL and link URL from the launching
 * intent. When one of five platform buttons is tapped, it builds a UMWeb link card and starts a
 * Umeng ShareAction for that SHARE_MEDIA target. The outcome arrives in umShareListener, and a
 * success is also pushed to the JavaScript side as a UMShareResultDeviceEvent on the React context
 * captured in onCreate. The close text and the outer container both finish the popup, as does
 * every listener outcome except onStart. Activity results and permission results are handed on to
 * the Umeng and EasyPermissions libraries.
 */
package com.quaverio.share;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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
import com.orhanobut.logger.Logger;
import com.reactnativenavigation.NavigationApplication;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class PopActivity extends Activity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {


    /**
     * Share content copied from the intent extras in onCreate. Any of these is null when the
     * caller left that extra out, and onClick reads them on every tap.
     */
    private String title;

    private String description;

    private String imageUrl;

    private String shareLinkUrl;

    /**
     * Fetched once in onCreate. sendEvent later emits on this context, so it is whichever React
     * context was current when the popup opened.
     */
    private ReactInstanceManager mReactInstanceManager;

    private ReactContext reactContext;

    private final int POP_CODE = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e("PopActivity新处理");
        setContentView(R.layout.activity_pop);
        // The cancel text and the outer container go to the same onClick branch, which closes the
        // popup.
        findViewById(R.id.tv_share_cols).setOnClickListener(this);
        findViewById(R.id.llbig).setOnClickListener(this);

        // Each platform view id selects one SHARE_MEDIA target in onClick's switch: qq to QQ, wx
        // to WEIXIN, pyq to WEIXIN_CIRCLE, wb to SINA and kj to QZONE.
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.wx).setOnClickListener(this);
        findViewById(R.id.pyq).setOnClickListener(this);
        findViewById(R.id.wb).setOnClickListener(this);
        findViewById(R.id.kj).setOnClickListener(this);

        // The React instance is taken from the navigation application's host rather than from this
        // activity, because the popup is a plain Activity outside React.
        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        reactContext = mReactInstanceManager.getCurrentReactContext();

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        description = intent.getStringExtra("description");
        imageUrl = intent.getStringExtra("imageUrl");
        shareLinkUrl = intent.getStringExtra("shareLinkUrl");
        Logger.e("title"+title+"description"+description+"imageUrl"+imageUrl+"shareLinkUrl"+shareLinkUrl);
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
        // Umeng needs these results to finish shares that return through another app's activity.
        // Without them, the listener callbacks for those platforms are not delivered.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    /**
     * EasyPermissions calls this method again on its own once every permission requested with
     * POP_CODE has been granted.
     */
    @AfterPermissionGranted(POP_CODE)
    private void checkTakeMediaPermission(){
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)){
            finish();
        }else {
            EasyPermissions.requestPermissions(this, "您需要授权权限，才能进行分享功能",
                    POP_CODE, perms);
        }
    }

    @Override
    public void onClick(View v) {
        // The media is built before the switch, so it is rebuilt on every tap, including close
        // taps. An empty or null imageUrl falls back to the bundled app drawable.
        UMImage image;
        if (!TextUtils.isEmpty(imageUrl)){
            image = new UMImage(PopActivity.this, imageUrl);
        } else {
            image = new UMImage(PopActivity.this, R.drawable.ic_quaverio);
        }
        UMWeb web = new UMWeb(shareLinkUrl);
        web.setTitle(title);//标题
        web.setThumb(image);  //缩略图
        // A blank description is replaced by a single space. For example, a null description is
        // sent as " " instead of null.
        web.setDescription(TextUtils.isEmpty(description) ? " " : description);//描述

        switch (v.getId()) {
            case R.id.tv_share_cols:
            case R.id.llbig:
                finish();
                // Called right after finish so that the closing transition uses these two
                // animations.
                overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
                break;
            case R.id.wx:
                Logger.e(title+"///"+description+"///"+shareLinkUrl+"///");
                // The UMImage and the web card are both attached, and the web card also carries
                // the same image as its thumbnail.
                new ShareAction(this)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .withMedia(image)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
                break;


            case R.id.wb:
                new ShareAction(PopActivity.this).setPlatform(SHARE_MEDIA.SINA)
                        .withMedia(image)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
                break;

            case R.id.pyq:
                new ShareAction(PopActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withMedia(image)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
                break;

            case R.id.qq:
                new ShareAction(PopActivity.this).setPlatform(SHARE_MEDIA.QQ)
                        .withMedia(image)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
                break;

            case R.id.kj:
                new ShareAction(PopActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                        .withMedia(image)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
                break;


            default:
                break;
        }

    }



    /**
     * The map is created once, together with the listener, so each success writes its "platform"
     * entry into the same params object.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        WritableMap params = Arguments.createMap();
        @Override
        public void onResult(SHARE_MEDIA medium) {
            Toast.makeText(PopActivity.this,"分享成功啦",Toast.LENGTH_SHORT).show();
            params.putString("platform",""+medium);
            // Only a success reaches JavaScript. For example, a WEIXIN success emits params with
            // platform set to the enum's string form, "WEIXIN".
            sendEvent(reactContext,"UMShareResultDeviceEvent",params);
            finish();
        }

        @Override
        public void onError(SHARE_MEDIA medium, Throwable throwable) {
            Logger.e("分享失败啦"+throwable.toString());
            Toast.makeText(PopActivity.this," 分享失败啦",Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onCancel(SHARE_MEDIA medium) {
            Toast.makeText(PopActivity.this," 分享取消了",Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };

    @Override
    protected void onPause() {
        // Set before super.onPause so that these animations apply whenever the popup leaves the
        // foreground, not only on close taps.
        overridePendingTransition(R.anim.popshow_anim, R.anim.pophidden_anim);
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the Umeng share state tied to this activity. It runs after super.onDestroy, so the
        // activity is already torn down.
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
        // The emit runs on a newly started thread rather than the caller's thread. The context,
        // name and params are captured as final parameters for that thread.
        new Thread(new Runnable() {
            public void run() {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        }).start();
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
        EasyPermissions.somePermissionPermanentlyDenied(this, perms);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
