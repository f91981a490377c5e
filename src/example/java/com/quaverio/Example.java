package com.quaverio;

import android.app.Activity;
import android.widget.EditText;

import com.quaverio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app in Robolectric with the backend replacement, and JS played by these calls.
 * Every event that reaches JS is printed as "JS <- …". Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void j1Dialogs() throws Exception {
        Js.start();
        Js.call("RNTipShowManager", "showAlertTitleContentWithOK", "提示", "保存成功");
        Activity dialog = Js.openStarted();
        Js.screenshot(dialog, "j1-alert");
        dialog.findViewById(R.id.twobut_ok).performClick();
        Js.call("RNTipShowManager", "lsShowAlertTitleContentWithOK", "Notice", "Saved", "Got it");
        Js.openStarted().findViewById(R.id.twobut_ok).performClick();

        Js.call("RNTipShowManager", "showAlertTitleTextFieldWithCanOK", "昵称");
        dialog = Js.openStarted();
        ((EditText) dialog.findViewById(R.id.oneet_name)).setText("  赛车手 ");
        Js.screenshot(dialog, "j1-text-field");
        dialog.findViewById(R.id.onebut_ok).performClick();
        Js.event("showAlertTitleTextFieldWithCanOKCallback");
        Js.call("RNTipShowManager", "lsShowAlertTitleTextFieldWithCanOK", "Name", "Back", "Done");
        Js.openStarted().findViewById(R.id.onebut_cancel).performClick();

        Js.call("RNTipShowManager", "showAlertTitleContentWithCanOK", "退出", "确定要退出吗？");
        dialog = Js.openStarted();
        Js.screenshot(dialog, "j1-content");
        dialog.findViewById(R.id.threebut_ok).performClick();
        Js.event("showAlertTitleContentWithCanOKCallback");
        Js.call("RNTipShowManager", "lsShowAlertTitleContentWithCanOK", "Leave", "Sure?", "Stay", "Leave");
        Js.openStarted().findViewById(R.id.threebut_cancel).performClick();

        Js.call("RNTipShowManager", "setIOSIconBadgeWithBadgeValue", "3");
        Thread.sleep(300);
    }

    @Test
    public void j8ArticlePost() throws Exception {
        Js.start();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        // the Android host starts the chooser with the user's id
        android.content.Intent start = new android.content.Intent(app, com.quaverio.circle.CircleChooseActivity.class)
                .putExtra("userID", "7");
        Activity chooser = org.robolectric.Robolectric.buildActivity(com.quaverio.circle.CircleChooseActivity.class, start).setup().get();
        Js.screenshot(chooser, "j8-chooser");
        chooser.findViewById(R.id.choose_ll_post).performClick();
        Activity editor = Js.openStarted();
        ((EditText) editor.findViewById(R.id.editor_et_title)).setText("周末赛道日");
        ((EditText) editor.findViewById(R.id.editor_et_content)).setText("赛道上的一天");
        Js.screenshot(editor, "j8-editor");
        editor.findViewById(R.id.text_next).performClick();
        final Activity submit = Js.openStarted();
        Js.screenshot(submit, "j8-submit");

        submit.findViewById(R.id.fragment_ll_img_upload).performClick();
        org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.item_choose_img).performClick();
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(submit).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(submit).receiveResult(pick, Activity.RESULT_OK,
                new android.content.Intent().setData(com.quaverio.circle.ArticlePostTest.albumImage()));
        submit.findViewById(R.id.fragment_ll_choose_topic).performClick();
        Js.idle();
        final com.handmark.pulltorefresh.library.PullToRefreshListView list =
                (com.handmark.pulltorefresh.library.PullToRefreshListView) submit.findViewById(R.id.fragment_list);
        Js.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getRefreshableView().getAdapter() != null && list.getRefreshableView().getAdapter().getCount() > 2;
            }
        });
        Js.screenshot(submit, "j8-circles");
        list.getRefreshableView().performItemClick(null, 1, 0);
        Js.idle();
        Js.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return submit.findViewById(R.id.fragment_btn_submit).isEnabled();
            }
        });
        Js.screenshot(submit, "j8-submit-ready");
        submit.findViewById(R.id.fragment_btn_submit).performClick();
        Js.event("momentPostSuccess");

        // the video branch
        chooser = org.robolectric.Robolectric.buildActivity(com.quaverio.circle.CircleChooseActivity.class, start).setup().get();
        chooser.findViewById(R.id.choose_ll_samll_video).performClick();
        Activity recorder = Js.openStarted();
        Js.screenshot(recorder, "j8-recorder");
        recorder.findViewById(R.id.recorder_start).performClick();
        recorder.findViewById(R.id.recorder_start).performClick();
        Activity preview = Js.openStarted();
        Js.screenshot(preview, "j8-preview");
    }
}
