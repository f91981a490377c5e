/*
 * Exposes a React Native method that opens CalendarActivity without a transition animation;
 * getName gives the name under which JavaScript reaches this module.
 */
package com.quaverio.calendar;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 创建一个模块，React通过这个模块和Android原生进行交互
 */

public class ShowAndroidCalendarModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext mReactContext;
    public ShowAndroidCalendarModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext=reactContext;
    }

    @ReactMethod
    public void showCanlendar(){
        Intent intent=new Intent(mReactContext,CalendarActivity.class);
        // The new-task flag is needed when starting from the application context, which is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getCurrentActivity() == null) {
            // No screen is current: the new-task flag lets the application context start it.
            mReactContext.startActivity(intent);
            return;
        }
        getCurrentActivity().startActivity(intent);
        // Passing 0 and 0 turns off the enter and exit animations for this start.
        getCurrentActivity().overridePendingTransition(0,0);
    }


    @Override
    public String getName() {
        //我们访问这个模块的名字
        return "AndroidCalendarManager";
    }
}
