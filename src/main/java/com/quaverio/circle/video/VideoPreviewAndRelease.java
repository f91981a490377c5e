/*
 * Hosts a video preview screen. onCreate reads the recorded file path and user id from the
 * launching intent, then adds a PreVideoFragment into act_fl_content under the tag
 * "PreVideoFragment". The back key is routed by fragment visibility: while the fragment tagged
 * "ReleaseFragment" is visible, a discard-confirmation popup appears instead of the normal back
 * action. The popup's two buttons call back into onClick, where confirming pops the back stack and
 * finishes the activity, and cancelling only dismisses the popup. Fragments read the user id
 * through getuserID.
 */
package com.quaverio.circle.video;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaverio.R;
import com.quaverio.circle.BaseCircleActivity;
import com.quaverio.circle.video.fragment.PreVideoFragment;
import com.orhanobut.logger.Logger;

public class VideoPreviewAndRelease extends BaseCircleActivity {
    private String TAG = "VideoPreviewAndRelease" ;
    private PreVideoFragment mPreVideoFragment;
    private PopupWindow popupWindow;
    private View popView;
    private String videoPath ;
    /**
     * Initial id only; onCreate overwrites it with the intent's "userID" extra, which is null when
     * that extra is absent.
     */
    String userID = "10";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview_and_release);
        videoPath = getIntent().getStringExtra("recordPath") ;
        try {
            userID = getIntent().getStringExtra("userID");
        }catch (Exception e){
            e.printStackTrace();
        }
        Logger.e("userID"+userID);
        // Runs after videoPath is read, because the path is copied into the new fragment's
        // arguments.
        setDefaultFragment();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.threebut_cancel:
                popupWindow.dismiss();
                break;
            case R.id.threebut_ok:
                popupWindow.dismiss();
                // Reached only from the discard popup, which onBackPressed shows only while
                // "ReleaseFragment" is found and visible, so this lookup is expected to return it.
                getFragmentManager().findFragmentByTag("ReleaseFragment").getFragmentManager().popBackStack();
                finish();
                break;
        }
    }

    public String getuserID() {
        return userID;
    }

    private void setDefaultFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // TAG is handed over as the fragment's className argument.
        mPreVideoFragment = PreVideoFragment.newInstance(videoPath, TAG);
        transaction.add(R.id.act_fl_content, mPreVideoFragment, "PreVideoFragment");
        transaction.commit();
    }
    // 放弃的弹窗
    private void showPopwindow() {

        popView = LayoutInflater.from(this).inflate(R.layout.activity_pager_three, null);
        ((TextView) popView.findViewById(R.id.threetv_des)).setText("放弃保存吗？");
        popView.findViewById(R.id.rl_dialog_centent_ok).setBackgroundColor(Color.TRANSPARENT);
        // Both buttons use the activity as their listener, so their clicks land in onClick above.
        popView.findViewById(R.id.threebut_cancel).setOnClickListener(this);
        popView.findViewById(R.id.threebut_ok).setOnClickListener(this);
        // The popup is focusable, so the back key goes to its content view rather than to
        // onBackPressed; this listener closes the popup and consumes the event.
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.e(v.getId() + keyCode + event.toString());
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A non-null background lets the popup react to touches outside it and be dismissed by
        // them.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(popView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onBackPressed() {
        Fragment releaseFragment = getFragmentManager().findFragmentByTag("ReleaseFragment");
        // A release fragment that exists but is hidden gets the default back behaviour without any
        // prompt.
        if (releaseFragment != null && releaseFragment.isVisible()) {
            showPopwindow();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
