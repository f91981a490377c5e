/*
 * A React Native module, exposed to JavaScript as "NativeVideoPlayerManager". Its showVideo method
 * opens the RNVideoPlayer dialog over the current activity when given a non-empty path, and shows
 * a toast otherwise.
 */
package com.quaverio.circle.video.videoforrn;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.quaverio.utils.ToastUtils;

/**
 * Describe: RN -> android 用来显示dialogFragment
 */
public class VideoPlayerManager extends ReactContextBaseJavaModule {
    /**
     * Kept so the toast can be shown with the application-level React context, which needs no
     * activity.
     */
    private ReactApplicationContext reactContext;
    private RNVideoPlayer mRNVideoPlayer;

    public VideoPlayerManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this string, so changing it breaks the calls made from
        // there.
        return "NativeVideoPlayerManager";
    }

    @ReactMethod
    public void showVideo(String videoPath, String coverPath) {

        if (!TextUtils.isEmpty(videoPath)) {
            // While no activity is current (app in the background, activity being recreated) there
            // is nothing to show the dialog on.
            Activity activity = getCurrentActivity();
            if (activity == null) {
                return;
            }
            // Each call adds a new dialog fragment; the cover path is passed through unchecked and
            // may be null or empty.
            RNVideoPlayer dialog = RNVideoPlayer.newInstance(videoPath, coverPath);
            dialog.show(activity.getFragmentManager(), "ChooseDialogFragment");
        } else {
            ToastUtils.showToast(this.reactContext, "播放错误，路径为空");
        }


    }
}
