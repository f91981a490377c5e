/*
 * Shows a short toast from any thread, posting it to the main looper when called from another
 * thread.
 */
package com.quaverio.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /**
     * 在主线程显示 toast，网络回调线程也可以调用
     */
    public static void showToast(final Context context, final String text) {
        // A thread without a looper has a null myLooper(), which also takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
