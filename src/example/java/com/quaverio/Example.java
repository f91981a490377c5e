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
    @org.robolectric.annotation.Config(shadows = com.quaverio.newcircle.video.VideoDevice.ShadowRetriever.class)
    public void j7SmallVideoPost() throws Exception {
        Activity rn = Js.start();
        // the device: a user, the permissions granted, one MP4 video in MediaStore
        com.facebook.react.modules.storage.ReactDatabaseSupplier.getInstance(rn).get()
                .execSQL("INSERT INTO catalystLocalStorage VALUES ('userId', '42')");
        org.robolectric.Shadows.shadowOf(rn.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WAKE_LOCK);
        com.quaverio.newcircle.video.VideoDevice.setUp();
        com.quaverio.newcircle.video.VideoDevice.addToMediaStore(com.quaverio.newcircle.video.VideoDevice.makeVideo(
                new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES),
                        "race.mp4"), false), "video/mp4");

        com.quaverio.newcircle.video.SmallVideoActivity video = com.quaverio.newcircle.video.SmallVideoActivityTest.openFromChooser(rn);
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitForServer(video);
        Js.screenshot(video, "j7-videos");
        com.quaverio.newcircle.video.SmallVideoActivityTest.tapTile(video, 1);
        Js.screenshot(video, "j7-preview");
        video.getFragmentManager().findFragmentByTag("VideoPerViewFragment").getView().findViewById(R.id.but_per_ok).performClick();
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitFor(video, "ReleaseFragment");
        android.app.Fragment release = video.getFragmentManager().findFragmentByTag("ReleaseFragment");
        Js.screenshot(video, "j7-release");
        release.getView().findViewById(R.id.release_ll_choose_topic).performClick();
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitFor(video, "CircleFragment");
        final android.widget.ListView circles = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                video.findViewById(R.id.fragment_video_list)).getRefreshableView();
        Js.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return circles.getAdapter() != null && circles.getAdapter().getCount() > 1;
            }
        });
        Js.screenshot(video, "j7-circles");
        circles.performItemClick(null, 1, 0);
        Js.idle();
        ((EditText) release.getView().findViewById(R.id.release_et_content)).setText("周末赛道日");
        release.getView().findViewById(R.id.text_next).performClick();
        Js.event("momentPostSuccess");
    }
}
