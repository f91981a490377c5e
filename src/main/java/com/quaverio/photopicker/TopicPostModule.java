/*
 * Exposes "TopicPostManager" to React Native, whose two methods open PickerActivity with the topic
 * title, topicId and userId. One also passes a tag, which PickerActivity echoes back in its
 * success event. The screen is started only from the current Activity, so a call while no Activity
 * is in front does nothing.
 */
package com.quaverio.photopicker;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TopicPostModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    public TopicPostModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        //这个名字用于跟react native调用
        return "TopicPostManager";
    }



    @ReactMethod
    public void jumpToTopicPostView(String title,String topicId,String userId) {
        Log.e("11111", title + "/ " + topicId + "/ " + userId);

        // No new-task flag is set, which is why an Activity is needed to start it.
        Intent intent = new Intent(reactContext, PickerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("topicId", topicId);
        intent.putExtra("userId", userId);

        // No screen is current (the app in the background): there is none to start it from.
        if (getCurrentActivity() == null) {
            return;
        }
        getCurrentActivity().startActivity(intent);


    }

    /**
     * Same as jumpToTopicPostView, plus the tag extra that makes PickerActivity send the tagged
     * success event.
     */
    @ReactMethod
    public void jumpToTopicPostViewWithTag(String title,String topicId,String userId,String tag) {
        Log.e("11111", title + "/ " + topicId + "/ " + userId);

        Intent intent = new Intent(reactContext, PickerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("topicId", topicId);
        intent.putExtra("userId", userId);
        intent.putExtra("tag", tag);

        if (getCurrentActivity() == null) {
            return;
        }
        getCurrentActivity().startActivity(intent);


    }


}
