/*
 * An activity with a title, a text field and two buttons, started by DialogModule's text-field
 * methods. It reads the title and optional button labels from extras and takes the current React
 * context from the app's React instance manager. OK sends the trimmed text with "YESBTN" as the
 * device event "showAlertTitleTextFieldWithCanOKCallback", then finishes. If the trimmed text is
 * empty, OK only shows a toast and the screen stays open. Cancel sends the same event with
 * "NOBTN", then finishes. Events are emitted from a new background thread.
 */
package com.quaverio.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quaverio.R;
import com.reactnativenavigation.NavigationApplication;

/**
 * Describe: android -> RN 用来显示一个输入框，两个按钮
 */

public class PagerEditText extends Activity {
    private EditText et_name;
    private Button cancel;
    private Button ok;
    private TextView litle;
    private String titleStr, cancelBtnStr, okBtnStr;
    /**
     * The btnType values JavaScript receives: BUTOK for the OK button, BUTON for cancel.
     */
    String BUTOK = "YESBTN";
    String BUTON = "NOBTN";
    private boolean isLs;
    private ReactContext reactContext;
    private ReactInstanceManager mReactInstanceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager_one);
        et_name = (EditText) findViewById(R.id.oneet_name);
        cancel = (Button) findViewById(R.id.onebut_cancel);
        ok = (Button) findViewById(R.id.onebut_ok);
        litle = (TextView) findViewById(R.id.onetv_title);

        Intent intent = getIntent();
        mReactInstanceManager = NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
        // The context is captured once, in onCreate, and both buttons emit their events to it.
        reactContext = mReactInstanceManager.getCurrentReactContext();
        titleStr = intent.getStringExtra("titleStr");
        litle.setText(titleStr);
        isLs = intent.getBooleanExtra("isLs", false);
        // Without isLs the buttons keep the texts from the layout.
        if (isLs) {
            okBtnStr = intent.getStringExtra("okBtnStr");
            cancelBtnStr = intent.getStringExtra("cancelBtnStr");
            ok.setText(okBtnStr);
            cancel.setText(cancelBtnStr);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WritableMap params = Arguments.createMap();
                // On cancel, txtContent holds the same NOBTN marker as btnType rather than the
                // typed text, which is discarded.
                params.putString("txtContent", BUTON);
                params.putString("btnType", BUTON);
                sendEvent(reactContext, "showAlertTitleTextFieldWithCanOKCallback", params);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WritableMap params = Arguments.createMap();
                // Trimming means input such as "  ab " is sent as "ab", and whitespace-only input
                // counts as empty.
                String txt = et_name.getText().toString().trim();
                if (TextUtils.isEmpty(txt)) {
                    Toast.makeText(PagerEditText.this, "请输入内容", Toast.LENGTH_SHORT).show();
                    // Returning here skips both the event and finish, so the screen stays up until
                    // the user enters text or cancels.
                    return;
                }
                params.putString("txtContent", txt);
                params.putString("btnType", BUTOK);
                sendEvent(reactContext, "showAlertTitleTextFieldWithCanOKCallback", params);
                // Finishing does not wait for the event, which is emitted on its own thread.
                finish();

                overridePendingTransition(0, 0);
            }
        });


    }

    private void sendEvent(final ReactContext reactContext,
                           final String eventName,
                           @Nullable final WritableMap params) {
        // A new thread per event keeps the click handler from waiting on the emission to
        // JavaScript.
        new Thread(new Runnable() {
            @Override
            public void run() {

                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        }).start();

    }
}
