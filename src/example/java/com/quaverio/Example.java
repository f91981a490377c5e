package com.quaverio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quaverio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;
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
    public void j9Share() throws Exception {
        Js.start();
        Js.call("ShareManager", "showShareView", "赛事直播", "今晚八点开赛", "", "http://www.sample-host.example/live/1");
        Activity pop = Js.openStarted();
        Js.screenshot(pop, "j9-pop");
        pop.findViewById(R.id.wx).performClick();
        // The share chooser answers as the device would once the content went out.
        shadowOf(pop).receiveResult(shadowOf(pop).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Js.event("UMShareResultDeviceEvent");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Map<String, Object> platforms = new HashMap<>();
        for (String platform : new String[]{"QQ", "QZONE", "WEIXIN", "WEIXIN_CIRCLE", "SINA"}) {
            Map<String, Object> spec = new HashMap<>();
            spec.put("shareType", "link");
            spec.put("title", "赛事直播");
            spec.put("desc", "分享到 " + platform);
            spec.put("imgUrl", "http://www.sample-host.example/img/live.png");
            spec.put("linkUrl", "http://www.sample-host.example/live/1");
            platforms.put(platform, spec);
        }
        Js.call("ShareManager", "showShareViewWithArr", platforms);
        pop = Js.openStarted();
        Js.screenshot(pop, "j9-pop-with-arr");
        pop.findViewById(R.id.qq_arr).performClick();
        Intent chooser = shadowOf(pop).getNextStartedActivityForResult().intent;
        System.out.println("share: " + chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        shadowOf(pop).receiveResult(chooser, Activity.RESULT_OK, null);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Js.host().getCurrentReactContext().getEmittedEvents().size() == 2;
            }
        });
    }
}
