/*
 * A modal loading dialog with a fixed layout that a touch outside it does not dismiss.
 */
package com.quaverio.photopicker;

import android.app.Dialog;
import android.content.Context;

import com.quaverio.R;

/**
 * 加载中的 Dialog
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        // Defaults to the CustomDialog style.
        this(context, R.style.CustomDialog);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.custom_dialog);
        setCanceledOnTouchOutside(false);
    }
}
