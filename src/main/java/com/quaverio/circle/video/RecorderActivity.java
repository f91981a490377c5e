/*
 * Opens SmallVideoActivity straight on the recorder fragment, and reads the user from the
 * launching intent rather than from storage.
 */
package com.quaverio.circle.video;

import android.os.Bundle;

import com.quaverio.newcircle.video.SmallVideoActivity;

/**
 * 小视频页面直接打开录制：录好后预览、发布、选圈子都和小视频页面一样
 */
public class RecorderActivity extends SmallVideoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After recreation, the fragment manager restores whichever
        // fragment was showing.
        if (savedInstanceState == null) {
            // Runs the pending transactions so that a fragment committed during super.onCreate can
            // already be found by its tag.
            getFragmentManager().executePendingTransactions();
            toRecorderFragment(getFragmentManager().findFragmentByTag("SelectVideoFragment"));
        }
    }

    /**
     * The user is the one the chooser was started with.
     */
    @Override
    public String getUserIdforSQL() {
        return getIntent().getStringExtra("userID");
    }
}
