package com.quaverio;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.quaverio.R;
import com.quaverio.photopicker.PickerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import backend.BackendServer;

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
    public void j5TopicPost() throws Exception {
        Js.start();
        PickerDevice.addImages(Color.RED, Color.BLUE, Color.GREEN);
        Js.call("TopicPostManager", "jumpToTopicPostView", "#赛道日#", "12", "10579");
        Activity post = Js.openStarted();
        Js.screenshot(post, "j5-post");
        Activity picker = PickerDevice.pick(post, 3);
        Js.screenshot(picker, "j5-picker");
        PickerDevice.done(post, picker);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.data.getAsJsonArray("topicPictures").size() == 3
                        && OkHttpClientProvider.getOkHttpClient().dispatcher().runningCallsCount() == 0;
            }
        });
        PickerDevice.tap((RecyclerView) post.findViewById(R.id.recycler_view), 1);
        Activity preview = Js.openStarted();
        Js.screenshot(preview, "j5-preview");
        PickerDevice.deleteInPreview(preview);
        preview.onBackPressed();
        PickerDevice.answer(post, preview);
        ((EditText) post.findViewById(R.id.et_context)).append("周末一起跑");
        final RecyclerView photos = (RecyclerView) post.findViewById(R.id.recycler_view);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos.getChildCount() == 3
                        && ((ImageView) photos.getChildAt(1).findViewById(R.id.iv_photo)).getDrawable() != null;
            }
        });
        Js.screenshot(post, "j5-post-photos");
        post.findViewById(R.id.tv_send).performClick();
        Js.event("TopicPostSucceedNoti");

        Js.call("TopicPostManager", "jumpToTopicPostViewWithTag", "#赛道日#", "12", "10579", "home");
        post = Js.openStarted();
        ((EditText) post.findViewById(R.id.et_context)).append("只有文字");
        Js.screenshot(post, "j5-post-tag");
        post.findViewById(R.id.tv_send).performClick();
        Js.event("TopicPostSucceedNotiWithTag");
        System.out.println("posts: " + BackendServer.data.getAsJsonArray("topicPosts"));
    }
}
