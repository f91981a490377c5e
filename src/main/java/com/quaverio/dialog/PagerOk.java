/*
 * An alert activity showing a title, a message and one button that only closes it. Unlike the
 * other alert screens it sends nothing back to React Native. The title and message come from the
 * "titleStr" and "contentStr" extras. The button label comes from "okBtnStr" only when isLs is
 * set.
 */
package com.quaverio.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaverio.R;

/**
 * Describe: android -> RN 用来显示一个按钮
 */
public class PagerOk extends Activity {
    private Button ok;
    private TextView title, des;
    private String okBtnStr;
    private boolean isLs;
    String titleStr;
    String contentStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager_two);
        ok = (Button) findViewById(R.id.twobut_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called right after finish, this suppresses the exit animation.
                overridePendingTransition(0, 0);
            }
        });
        title = (TextView) findViewById(R.id.twotv_title);
        des = (TextView) findViewById(R.id.twotv_des);

        Intent intent = getIntent();
        titleStr = intent.getStringExtra("titleStr");
        contentStr = intent.getStringExtra("contentStr");
        isLs = intent.getBooleanExtra("isLs", false);
        // Without isLs the button keeps the text from the layout.
        if (isLs) {
            okBtnStr = intent.getStringExtra("okBtnStr");
            ok.setText(okBtnStr);
        }
        title.setText(titleStr);
        des.setText(contentStr);
    }

}
