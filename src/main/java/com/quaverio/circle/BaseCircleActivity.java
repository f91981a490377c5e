/*
 * An activity base whose empty onClick lets subclasses call super.onClick and register themselves
 * as click listeners.
 */
package com.quaverio.circle;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * 圈子发帖页面的基类，子类通过 super.onClick 调用
 */
public class BaseCircleActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
