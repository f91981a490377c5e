package com.quaverio.newcircle.video;

import android.app.Activity;
import android.app.Dialog;

/**
 * A plain Dialog built on an activity.
 */
public class CustonmMyDialog extends Dialog {

    public CustonmMyDialog(Activity activity) {
        super(activity);
    }
}
