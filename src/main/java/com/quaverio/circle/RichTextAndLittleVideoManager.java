/*
 * Exposes a native method to React Native JavaScript that shows the post-type chooser,
 * ChooseDialogFragment, over whichever activity is currently in front, passing the given user id.
 */
package com.quaverio.circle;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.quaverio.newcircle.ChooseDialogFragment;

public class RichTextAndLittleVideoManager extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;
    private ChooseDialogFragment mChooseDialogFragment;

    public RichTextAndLittleVideoManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }


    @Override
    public String getName() {
        // JavaScript looks the module up under this exact name.
        return "RichTextAndLittleVideoManager";
    }

    @ReactMethod
    public void showRichTextAndLittleVideoEnter(String userID) {
        // While no activity is current (app in the background, activity being recreated) there is
        // nothing to show the dialog on.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // A null or empty userID becomes "", so the fragment always gets a non-null string.
        if (!TextUtils.isEmpty(userID)) {
            this.mChooseDialogFragment = ChooseDialogFragment.newInstance(userID);
        } else {
            this.mChooseDialogFragment = ChooseDialogFragment.newInstance("");
        }
        // A new fragment is created on every call, and the field only keeps the latest one.
        this.mChooseDialogFragment.show(activity.getFragmentManager(), "ChooseDialogFragment");
    }
}
