/*
 * Shows a full-screen transparent dialog with a blank view and gates media actions behind runtime
 * permissions. Clicking either choice id runs checkTakeMediaPermission, which calls
 * startPostActivity when storage, camera and audio permissions are all held, and otherwise shows a
 * toast and asks EasyPermissions to request them. Results come back through the
 * PermissionCallbacks methods, and a permanent denial opens the app settings dialog.
 */
package com.quaverio.circle.video;

import android.Manifest;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quaverio.R;
import com.quaverio.utils.ToastUtils;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 话题选择对话框
 */
public class DialogFragmentListTopic extends DialogFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {


    /**
     * Request code given to EasyPermissions.requestPermissions, so the permission callbacks
     * receive it as requestCode.
     */
    private static final int CODE = 6;
    int IMG = 0x65;
    int VIDEO = 0x66;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    //判断相机,录音,外存权限
    private void checkTakeMediaPermission() {
        // hasPermissions checks the whole array, so a single missing permission sends the flow to
        // the request branch.
        String[] mPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getActivity(), mPermission)) {
            //有权限了
            startPostActivity();
        } else {
            //无权限
            ToastUtils.showToast(getActivity(), "您需要授权权限,才能正常使用功能。");
            EasyPermissions.requestPermissions(this, "您需要授权权限,才能正常使用功能。", CODE, mPermission);//还会走回调
        }
    }

    private void startPostActivity() {
        ToastUtils.showToast(getActivity(), "0000000");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Done here, before the dialog's content is set, so the dialog window has no title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return new View(getActivity());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.choose_ll_post:
                checkTakeMediaPermission();
                break;
            case R.id.choose_ll_samll_video:
                checkTakeMediaPermission();
                break;
            case R.id.iv_choose_back:
                dismiss();
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the settings dialog. An ordinary denial leaves the
        // request unmet, and the user can be asked again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("注册权限")
                    .setRationale(R.string.permissionApply)
                    .build()
                    .show();
        }
    }

    public interface TopicClickListener {
        void onTopicChoose(String topicName, int topicId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized to the full display width and height with a transparent background,
        // so the dialog covers the whole screen.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setBackgroundDrawableResource(R.color.trans);
        getDialog().getWindow().setLayout(width,height);
    }
}
