/*
 * Offers two ways to start a post: a text-and-image post in EditorActivity or a short video in
 * RecorderActivity. Each choice first checks its own set of runtime permissions through
 * EasyPermissions. If all of them are held, it opens the target screen with the userID this screen
 * received and finishes; otherwise it requests them under that choice's request code. Results come
 * back through onRequestPermissionsResult, and @AfterPermissionGranted makes EasyPermissions call
 * the same check method again once the whole set is granted, which then takes the launch branch.
 */
package com.quaverio.circle;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaverio.R;
import com.quaverio.circle.richword.EditorActivity;
import com.quaverio.circle.video.RecorderActivity;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CircleChooseActivity extends BaseCircleActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request codes that tie a permission result to the check method annotated with the same
     * value: CODE for the video permissions, CODE_POST for the post permissions. The two must
     * differ.
     */
    private static final int CODE = 2;
    private static final int CODE_POST = 6;

    /**
     * Taken from the launching intent's "userID" extra, null if it was not supplied, and forwarded
     * unchanged to whichever screen opens next.
     */
    private String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        userID = intent.getStringExtra("userID");
        setContentView(R.layout.activity_circle_choose);
        ImageView back = (ImageView) findViewById(R.id.iv_choose_back);
        LinearLayout llPost = (LinearLayout) findViewById(R.id.choose_ll_post);
        LinearLayout llsamllVideo = (LinearLayout) findViewById(R.id.choose_ll_samll_video);

        llPost.setOnClickListener(this);
        llsamllVideo.setOnClickListener(this);
        back.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_choose_back:
                this.finish();
                break;
            case R.id.choose_ll_post:
                checkTakePermission();
                break;
            case R.id.choose_ll_samll_video:
                checkTakeMediaPermission();
                break;

        }
    }


    /**
     * Opens the editor with empty title, content, topic and topicId, preset hint texts and
     * EDITOR_PARAM 1. finish() runs only after startActivity returns, so if starting throws, the
     * exception is logged and this screen stays open.
     */
    private void startEditorActivity() {
        try {
            Intent intent = new Intent(this, EditorActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("TITLE_PARAM", "");
            bundle.putString("CONTENT_PARAM", "");
            bundle.putString("TITLE_PLACEHOLDER_PARAM", "请输入标题");
            bundle.putString("CONTENT_PLACEHOLDER_PARAM", "请输入内容");
            bundle.putString("topic", "");
            bundle.putString("topicId", "");
            bundle.putString("userID", userID);
            bundle.putInt("EDITOR_PARAM", 1);

            intent.putExtras(bundle);
            startActivity(intent);
            this.finish();
        } catch (Exception e) {
            Log.e("startActivity", e.toString());
        }

    }


    @AfterPermissionGranted(CODE)
    private void checkTakeMediaPermission() {
        // The video path needs camera, storage read and audio recording, and hasPermissions is
        // true only when all three are granted.
        String[] perms = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            skipToVideoTaker();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "您需要授权相机权限，才能录制小视频", CODE, perms);
        }
    }

    @AfterPermissionGranted(CODE_POST)
    private void checkTakePermission() {
        String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            startEditorActivity();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "您需要授权读取权限，才能发表图文帖子", CODE_POST, perms);
        }
    }

    private void skipToVideoTaker() {
        startActivity(new Intent(this, RecorderActivity.class).putExtra("userID", userID));
        this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding is required: without it EasyPermissions never sees the result, so neither the
        // callbacks below nor the annotated re-invocation would run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Left empty because a full grant is handled by the annotated check method. A partial grant
     * launches nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Once any denied permission is marked as never ask again, a new request shows no system
        // prompt, so the user is offered the app settings dialog instead. An ordinary denial just
        // leaves this screen as it is.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("注册权限")
                    .setRationale(R.string.permissionApply)
                    .build()
                    .show();
        }
    }
}
