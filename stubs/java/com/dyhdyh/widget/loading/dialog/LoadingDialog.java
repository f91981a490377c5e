// Stand-in for LoadingDialog (com.dyhdyh.widget.loading.dialog; not served): a modal progress
// dialog; make(context).show() shows one, the static cancel() dismisses the one showing.
package com.dyhdyh.widget.loading.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class LoadingDialog {
    private static Dialog showing;
    private final Dialog dialog;

    private LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(new ProgressBar(context));
    }

    public static LoadingDialog make(Context context) {
        return new LoadingDialog(context);
    }

    public void show() {
        cancel();
        showing = dialog;
        dialog.show();
    }

    public static void cancel() {
        if (showing != null) {
            showing.dismiss();
            showing = null;
        }
    }
}
