/*
 * Exposes to React Native JavaScript, under the module name ShareManager, two ways to open a share
 * screen. In one, every platform gets the same title, text, image and link; in the other, each of
 * five platforms gets its own spec. Both pack their arguments into intent extras and start the
 * screen from the application context.
 */
package com.quaverio.share;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.quaverio.utils.MyMap;

/**
 * Describe: RN -> android 弹出分享面板
 */
public class ShareModule extends ReactContextBaseJavaModule {

    /**
     * These names are both the keys read from the JavaScript map and the extra keys the screen
     * receives.
     */
    private static final String[] PLATFORMS = {"QQ", "QZONE", "WEIXIN", "WEIXIN_CIRCLE", "SINA"};

    private ReactApplicationContext reactContext;

    public ShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "ShareManager";
    }

    /**
     * 同一个链接分享到五个平台
     */
    @ReactMethod
    public void showShareView(String title, String description, String imageUrl, String shareLinkUrl) {
        Intent intent = new Intent(reactContext, PopActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("shareLinkUrl", shareLinkUrl);
        // Starting an activity from a context that is not an Activity needs the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }

    /**
     * 每个平台各自的分享内容：平台名 -> { shareType: img/link/video/txt, ... }
     */
    @ReactMethod
    public void showShareViewWithArr(ReadableMap platforms) {
        Intent intent = new Intent(reactContext, PopActivityWithArr.class);
        for (String platform : PLATFORMS) {
            // Each platform's map is turned into a HashMap and wrapped in MyMap so it travels as
            // one Serializable extra; all five keys are read.
            intent.putExtra(platform, new MyMap(platforms.getMap(platform).toHashMap()));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }
}
