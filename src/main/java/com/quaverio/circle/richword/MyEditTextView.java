/*
 * An EditText that reports the back key to one listener while the soft keyboard still has focus.
 * The key is then passed on as usual.
 */
package com.quaverio.circle.richword;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 输入法弹出时按返回键，EditText 先收到按键：通过 OnBackStateLinstener 通知外面
 */
public class MyEditTextView extends EditText {
    private OnBackStateLinstener mOnBackStateLinstener;

    public MyEditTextView(Context context) {
        super(context);
    }

    public MyEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackStateLinstener(OnBackStateLinstener linstener) {
        mOnBackStateLinstener = linstener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checks only ACTION_UP, so one press gives one backKey call instead of one for down and
        // one for up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnBackStateLinstener != null) {
            mOnBackStateLinstener.backKey();
        }
        // Passing the event on keeps the normal handling, such as the keyboard closing.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnBackStateLinstener {
        void backKey();
    }
}
