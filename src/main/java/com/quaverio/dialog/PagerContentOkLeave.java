/*
 * An activity showing a title, a message and two buttons, started by DialogModule's two-button
 * alert methods. onCreate reads the extras and takes the current React context from the app's
 * React instance manager. Custom button labels are applied only when isLs is set. Each button
 * sends the device event "showAlertTitleContentWithCanOKCallback" with the message and "YESBTN" or
 * "NOBTN" as btnType, emitted from a new background thread. It then finishes the activity with no
 * exit animation.
 */
package com.quaverio.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quaverio.R;
import com.reactnativenavigation.NavigationApplication;

/**
 * Describe: android -> RN 用来显示两个按钮
 */

public class PagerContentOkLeave extends Activity {
    private Button cancel;
    private Button ok;
    private TextView title, des;
    String titleStr, contentStr;
    private String cancelBtnStr, okBtnStr;
    private boolean isLs;
    /**
     * The btnType values JavaScript receives: BUTOK for the OK button, BUTON for cancel.
     */
    String BUTOK = "YESBTN";
    String BUTON = "NOBTN";
    private ReactContext reactContext;
    private ReactInstanceManager mReactInstanceManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager_three);
        cancel = (Button) findViewById(R.id.threebut_cancel);
        ok = (Button) findViewById(R.id.threebut_ok);
        title = (TextView) findViewById(R.id.threetv_title);
        des = (TextView) findViewById(R.id.threetv_des);

        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        // The context is captured once, when the activity is created, and both buttons emit their
        // events to it.
        reactContext = mReactInstanceManager.getCurrentReactContext();
        // 以上为获取上下文 context, 可以直接使用
        Intent intent = getIntent();
        titleStr = intent.getStringExtra("title");
        isLs = intent.getBooleanExtra("isLs", false);
        // Without isLs the buttons keep the texts from the layout.
        if (isLs) {
            okBtnStr = intent.getStringExtra("okBtnStr");
            cancelBtnStr = intent.getStringExtra("cancelBtnStr");
            ok.setText(okBtnStr);
            cancel.setText(cancelBtnStr);
        }
        contentStr = intent.getStringExtra("contentStr");
        title.setText(titleStr);
        des.setText(contentStr);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WritableMap params = Arguments.createMap();
                // The message is echoed back with the button type. Both buttons use the same event
                // name and differ only in btnType.
                params.putString("contentStr", contentStr);
                params.putString("btnType", BUTON);
                sendEvent(reactContext, "showAlertTitleContentWithCanOKCallback", params);
                finish();
                // Called right after finish, this suppresses the exit animation.
                overridePendingTransition(0, 0);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WritableMap params = Arguments.createMap();
                params.putString("contentStr", contentStr);
                params.putString("btnType", BUTOK);
                sendEvent(reactContext, "showAlertTitleContentWithCanOKCallback", params);
                finish();
                overridePendingTransition(0, 0);
            }
        });


    }

    private void sendEvent(final ReactContext reactContext,
                           final String eventName,
                           @Nullable final WritableMap params) {
        // The event is emitted on a new thread, so the click handler does not wait for it and
        // finish runs at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Logs the event payload under the tag "PagerOne".
                Log.e("PagerOne", params.toString());
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        }).start();

    }
}
