/*
 * Exposes image-viewing navigation to React Native under the name "PhotosShowManager": each bridge
 * method packs its arguments into Intent extras and opens ViewPagerActivity or
 * ViewPagerActivityIndex. Methods that launch screens set FLAG_ACTIVITY_NEW_TASK. They start from
 * the current Activity when there is one and fall back to the React application context when there
 * is none. When started from an Activity, the enter transition is turned off with
 * overridePendingTransition(0, 0), so the viewer appears without animation.
 */
package com.quaverio.photoactivity;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.quaverio.newcircle.ChooseDialogFragment;
import com.orhanobut.logger.Logger;

/**
 *      描述：     图片浏览相关导航
 */
public class PhotoShowModule extends ReactContextBaseJavaModule {
    /**
     * Kept so screens can still be started when no Activity is in front; the same object is handed
     * to the superclass.
     */
    private ReactApplicationContext reactContext;
    public PhotoShowModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        //这个名字用于跟react native调用
        return "PhotosShowManager";
    }

    @ReactMethod
    public void showPhotoView() {
    }


    /**
     * Shows ChooseDialogFragment through the front Activity's framework fragment manager under the
     * tag "ChooseDialogFragment"; does nothing while the app has no current Activity.
     */
    @ReactMethod
    public void showDialogFragment() {
        if (getCurrentActivity() == null) {
            return;
        }
        new ChooseDialogFragment().show(getCurrentActivity().getFragmentManager(),"ChooseDialogFragment");
    }

    /**
     * Opens ViewPagerActivity for one collection, passing id, userId and index as string extras;
     * index is logged before the launch.
     */
    @ReactMethod
    public void showImageCollection(String id, String userId, String index) {
        Intent intent = new Intent(reactContext, ViewPagerActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("userId", userId);
        intent.putExtra("index", index);
        Logger.e("showImageCollection////"+index);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getCurrentActivity() == null) {
            // No screen is current: the new-task flag lets the React context start it.
            reactContext.startActivity(intent);
            return;
        }
        getCurrentActivity().startActivity(intent);
        getCurrentActivity().overridePendingTransition(0, 0);
    }


    /**
     * Copies every entry of the JS string array into a String[] in the same order, so an empty
     * array yields an empty "url" extra; des travels as the "des" extra.
     */
    @ReactMethod
    public void showImagesArrAction(ReadableArray urlArray, String des, String extra) {
        int len = urlArray.size();
        Intent intent = new Intent(reactContext, ViewPagerActivity.class);
        String[] urls = new String[len];
        for (int i = 0;i<len;i++){
            urls[i] = urlArray.getString(i).toString();
        }
        intent.putExtra("url", urls);
        intent.putExtra("des", des);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getCurrentActivity() == null) {
            // No screen is current: the new-task flag lets the React context start it.
            reactContext.startActivity(intent);
            return;
        }
        getCurrentActivity().startActivity(intent);
        getCurrentActivity().overridePendingTransition(0, 0);
    }

    /**
     * A null index becomes "1", which goes to ViewPagerActivityIndex as the "Index" extra (capital
     * I) together with the URL array.
     */
    @ReactMethod
    public void showNewsImageAction(ReadableArray urlArray, String index, String extra) {
        if(index== null){
            index = "1";
        }
        int len = urlArray.size();
        String[] urls = new String[len];
        for (int i = 0;i<len;i++){
            urls[i] = urlArray.getString(i).toString();
        }


        Intent intent = new Intent(reactContext, ViewPagerActivityIndex.class);
        intent.putExtra("url", urls);
        intent.putExtra("Index", index);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getCurrentActivity() == null) {
            // No screen is current: the new-task flag lets the React context start it.
            reactContext.startActivity(intent);
            return;
        }
        getCurrentActivity().startActivity(intent);
        getCurrentActivity().overridePendingTransition(0, 0);
    }

    /**
     * Works like showNewsImageAction, but each array element is a map and only its "url" entry is
     * taken. The launch always goes through the React context, and the transition is turned off
     * only if an Activity is in front.
     */
    @ReactMethod
    public void showImageAction(ReadableArray imageArray, String index, String extra) {
        if(index== null){
            index = "1";
        }
        int len = imageArray.size();
        String[] urls = new String[len];
        for (int i = 0;i<len;i++){
            urls[i] = imageArray.getMap(i).getString("url");
        }


        Intent intent = new Intent(reactContext, ViewPagerActivityIndex.class);
        intent.putExtra("url", urls);
        intent.putExtra("Index", index);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
        if (getCurrentActivity() != null) {
            getCurrentActivity().overridePendingTransition(0, 0);
        }
    }


}
