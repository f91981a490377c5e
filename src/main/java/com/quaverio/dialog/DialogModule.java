/*
 * A React Native module, named "RNTipShowManager", through which JavaScript opens native alert
 * screens and sets the app icon badge count. Each alert method builds an intent for one of three
 * activities, puts the title, message and button labels in as extras, and starts it in a new task
 * from the React context. The "ls" variants set isLs to true and pass custom button labels, which
 * the activities apply only when that flag is set. Answers from the two-button and text-field
 * screens reach JavaScript as device events that those activities send.
 */
package com.quaverio.dialog;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Describe: RN -> android 用来弹出提示框
 */
public class DialogModule extends ReactContextBaseJavaModule {


    private ReactApplicationContext reactContext;

    public DialogModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name.
        return "RNTipShowManager";
    }

    @ReactMethod
    public void showAlertTitleContentWithOK(String title, String message) {

        //开启只有一个确认按钮的dailogactivity
        Intent intent = new Intent(reactContext, PagerOk.class);

        // The extra keys must match the ones PagerOk reads.
        intent.putExtra("titleStr", title);
        intent.putExtra("contentStr", message);
        intent.putExtra("isLs", false);

        // NEW_TASK allows starting from a non-activity context, so the React context starts it, also
        // while no activity is current.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }

    @ReactMethod
    public void lsShowAlertTitleContentWithOK(String title, String message, String btn) {
        Intent intent = new Intent(reactContext, PagerOk.class);
        intent.putExtra("titleStr", title);
        intent.putExtra("isLs", true);
        intent.putExtra("okBtnStr", btn);
        intent.putExtra("contentStr", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }

    @ReactMethod
    public void showAlertTitleTextFieldWithCanOK(String title) {

        Intent intent = new Intent(reactContext, PagerEditText.class);

        intent.putExtra("titleStr", title);
        // With isLs false, PagerEditText ignores any label extras and keeps its layout's button
        // texts.
        intent.putExtra("isLs", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);

    }

    @ReactMethod
    public void lsShowAlertTitleTextFieldWithCanOK(String title, String btn_c, String btn_o) {
        Intent intent = new Intent(reactContext, PagerEditText.class);
        intent.putExtra("titleStr", title);
        intent.putExtra("cancelBtnStr", btn_c);
        intent.putExtra("okBtnStr", btn_o);
        intent.putExtra("isLs", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);

    }


    @ReactMethod
    public void showAlertTitleContentWithCanOK(String title, String message) {

        //开启有取消和确认两个按钮的dailogactivity
        Intent intent = new Intent(reactContext, PagerContentOkLeave.class);
        // This screen reads its title under the key "title", not "titleStr" as PagerOk and
        // PagerEditText do.
        intent.putExtra("title", title);
        intent.putExtra("contentStr", message);
        intent.putExtra("isLs", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);

    }

    @ReactMethod
    public void lsShowAlertTitleContentWithCanOK(String title, String message, String btn_c, String btn_o) {

        //开启有取消和确认两个按钮的dailogactivity
        Intent intent = new Intent(reactContext, PagerContentOkLeave.class);
        intent.putExtra("title", title);
        intent.putExtra("contentStr", message);
        intent.putExtra("cancelBtnStr", btn_c);
        intent.putExtra("okBtnStr", btn_o);
        intent.putExtra("isLs", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);

    }

    @ReactMethod
    public void setIOSIconBadgeWithBadgeValue(String value){
        // 设置应用图标上的角标数字
        ShortcutBadger.applyCount(reactContext, Integer.parseInt(value));
    }

}
