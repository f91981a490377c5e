/*
 * Shows a full-screen, title-less dialog that offers two ways to post to a group: a photo post or
 * a short video. Either choice first checks a fixed set of media and phone permissions through
 * EasyPermissions. When all of them are held, it opens PhotosPostActivity or SmallVideoActivity
 * with the groupIdAndName string from the fragment arguments and closes itself; otherwise it asks
 * for the permissions. That string must be supplied through newInstance, because onCreateView
 * reads it back from the arguments before any click can use it.
 */
package com.quaverio.newcircle;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quaverio.R;
import com.quaverio.newcircle.picture.PhotosPostActivity;
import com.quaverio.newcircle.video.SmallVideoActivity;
import com.orhanobut.logger.Logger;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ChooseDialogFragment extends DialogFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks{
    /**
     * Type codes that flow from onClick through checkTakeMediaPermission to startPostActivity; any
     * other value opens nothing.
     */
    int IMG =101;
    int VIDEO =102;
    private String groupIdAndName;
    private ChooseDialogFragment mChooseDialogFragment;
    /**
     * Request code passed to EasyPermissions.requestPermissions, which comes back in the
     * permission callbacks.
     */
    private static final int CODE =6;
    private String TABLE_CATALYST = "catalystLocalStorage";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    private void checkTakeMediaPermission(int code){
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK};
        // All six permissions must already be granted. If even one is missing, nothing opens on
        // this click and the system request is made for the whole array instead.
        if(EasyPermissions.hasPermissions(getActivity(),permission)) {
            startPostActivity(code);
        }else{
            EasyPermissions.requestPermissions(this, "您需要授权权限,才能正常使用功能。",
                    CODE, permission);
        }
    }
    private void startPostActivity(int type){
        Logger.e("groupIdAndName"+groupIdAndName);

        if (type==VIDEO){
            startActivity(new Intent(getActivity(), SmallVideoActivity.class)
                    .putExtra("groupIdAndName",groupIdAndName));
        } else if (type ==IMG){
            startActivity(new Intent(getActivity(), PhotosPostActivity.class)
                    .putExtra("groupIdAndName",groupIdAndName));
        }
        // Runs for every type, so the dialog closes even when the type matches neither code.
        dismiss();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Has to run before the dialog's content is set, which is why it sits at the start of
        // onCreateView rather than in onStart.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            Bundle args;
        // Without arguments, groupIdAndName stays null and is passed on as a null extra.
        if (null != (args = getArguments())) {
            try {
                groupIdAndName = args.getString("groupIdAndName");
            }catch (Exception e) {
                Logger.e(e.toString());
            }
        }
        View clickView =inflater.inflate(R.layout.activity_circle_choose, container, false);
        clickView.findViewById(R.id.iv_choose_back).setOnClickListener(this);
        clickView.findViewById(R.id.choose_ll_post).setOnClickListener(this);
        clickView.findViewById(R.id.choose_ll_samll_video).setOnClickListener(this);
        return clickView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_choose_back :
                dismiss();
                break;
            case R.id.choose_ll_post:
                checkTakeMediaPermission(IMG);
                break;
            case R.id.choose_ll_samll_video:
                checkTakeMediaPermission(VIDEO);
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A dialog leading to the app settings appears only when the user has blocked a permission
        // for good. An ordinary denial leaves the chooser open with nothing started.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("注册权限")
                    .setRationale(R.string.permissionApply)
                    .build()
                    .show();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // The window is sized to the full display in onStart, after it exists, and given a
        // transparent background, so the layout covers the whole screen.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setBackgroundDrawableResource(R.color.trans);
        getDialog().getWindow().setLayout(width, height);
    }
    public interface TopicClickListener{
        void onTopicChoose(String topicContent,int topicId );
    }
    /**
     * Stores groupIdAndName in the arguments Bundle, so it is restored with the fragment and read
     * back in onCreateView.
     */
    public static ChooseDialogFragment newInstance(String groupIdAndName){
        Bundle args = new Bundle();
        args.putString("groupIdAndName",groupIdAndName);
        ChooseDialogFragment fragment = new ChooseDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
