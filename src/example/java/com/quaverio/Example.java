package com.quaverio;

import android.app.Activity;
import android.content.ContentValues;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;

import com.quaverio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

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
    public void j4ImageViewer() throws Exception {
        Js.start();
        Js.call("PhotosShowManager", "showImageCollection", "101", "", "0");
        final Activity viewer = Js.openStarted();
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.act_photo_view_pager);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
            }
        });
        Js.screenshot(viewer, "j4-collection");
        viewer.findViewById(R.id.ll_come_on).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.threebut_ok).performClick();
        Js.event("GoToLogin");
        ContentValues login = new ContentValues();
        login.put("key", "userId");
        login.put("value", "30001");
        ReactDatabaseSupplier.getInstance(viewer).get().insert("catalystLocalStorage", null, login);
        viewer.findViewById(R.id.ll_come_on).performClick();
        viewer.findViewById(R.id.ll_start).performClick();
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) viewer.findViewById(R.id.tv_praise)).getText().toString().equals("4")
                        && ((TextView) viewer.findViewById(R.id.tv_collec)).getText().toString().equals("2");
            }
        });
        Js.screenshot(viewer, "j4-praised-collected");
        viewer.findViewById(R.id.ll_assess).performClick();
        View commentPop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) commentPop.findViewById(R.id.et_photo_view_content)).setText("漂亮");
        commentPop.findViewById(R.id.btn_send).performClick();
        Js.event("GoToComment");
        pager.setCurrentItem(3, false);
        Js.idle();
        Thread.sleep(1000);
        Js.idle();
        Js.screenshot(viewer, "j4-recommend");

        List<String> urls = Arrays.asList("http://www.photo-club.example/upload/images/n-1.png",
                "http://www.photo-club.example/upload/images/n-2.png",
                "http://www.photo-club.example/upload/images/n-3.png");
        Js.call("PhotosShowManager", "showImagesArrAction", urls, "新闻图片", "");
        Activity images = Js.openStarted();
        Thread.sleep(1000);
        Js.idle();
        Js.screenshot(images, "j4-images-des");
        Js.call("PhotosShowManager", "showNewsImageAction", urls, null, "");
        Js.screenshot(Js.openStarted(), "j4-news-images");
        Js.call("PhotosShowManager", "showImageAction", Arrays.asList(
                Collections.singletonMap("url", urls.get(0)), Collections.singletonMap("url", urls.get(2))), "2", "");
        Activity image = Js.openStarted();
        Thread.sleep(1000);
        Js.idle();
        Js.screenshot(image, "j4-image-index");
    }
}
