package com.quaverio;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.luck.picture.lib.PictureSelectorActivity;
import com.quaverio.R;
import com.quaverio.newcircle.picture.NewTopicListActivity;
import com.reactnativenavigation.controllers.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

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
    public void j6PicturePost() throws Exception {
        NavigationActivity rn = Js.start();
        // the device's part: JS's userId, two pictures in the gallery, permissions granted
        final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ContentValues userId = new ContentValues();
        userId.put("key", "userId");
        userId.put("value", "u1");
        ReactDatabaseSupplier.getInstance(app).get().insert("catalystLocalStorage", null, userId);
        int[] colours = {0x3a8ee6, 0xe65c3a};
        for (int i = 0; i < colours.length; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DISPLAY_NAME, "track" + i + ".jpg");
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Cursor c = app.getContentResolver().query(app.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            c.moveToFirst();
            File file = new File(c.getString(0));
            c.close();
            file.getParentFile().mkdirs();
            BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics paint = image.getGraphics();
            paint.setColor(new java.awt.Color(colours[i]));
            paint.fillRect(0, 0, 120, 90);
            ImageIO.write(image, "jpg", file);
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK);

        Js.call("RichTextAndLittleVideoManager", "showRichTextAndLittleVideoEnter", "");
        ((DialogFragment) rn.getFragmentManager().findFragmentByTag("ChooseDialogFragment")).getView()
                .findViewById(R.id.choose_ll_post).performClick();
        Activity post = Js.openStarted();
        Js.screenshot(post, "j6-post");

        post.findViewById(R.id.ll_choose_topic_photos).performClick();
        final Activity circles = Robolectric.buildActivity(NewTopicListActivity.class,
                shadowOf(post).getNextStartedActivityForResult().intent).setup().get();
        final ListView list = ((PullToRefreshListView) circles.findViewById(R.id.act_pl_topic_list)).getRefreshableView();
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() > 2;
            }
        });
        Js.screenshot(circles, "j6-circles");
        list.performItemClick(null, 1, 0);
        shadowOf(post).callOnActivityResult(666, shadowOf(circles).getResultCode(), shadowOf(circles).getResultIntent());

        Js.idle();
        ((RecyclerView) post.findViewById(R.id.rl_pre_img)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity picker = Robolectric.buildActivity(PictureSelectorActivity.class,
                shadowOf(post).getNextStartedActivityForResult().intent).setup().get();
        GridView pictures = (GridView) picker.findViewById(android.R.id.list);
        pictures.performItemClick(null, 0, 0);
        pictures.performItemClick(null, 1, 1);
        Js.idle();
        Js.screenshot(picker, "j6-picker");
        picker.findViewById(android.R.id.button1).performClick();
        shadowOf(post).callOnActivityResult(188, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) post.findViewById(R.id.et_content_photos)).setText("周末赛道日");
        Js.idle();
        Thread.sleep(500);
        Js.idle();
        Js.screenshot(post, "j6-post-filled");

        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getOss() != null;
            }
        });
        post.findViewById(R.id.tv_done).performClick();
        Js.event("momentPostSuccess");
        System.out.println("posted: " + BackendServer.data.getAsJsonArray("posts"));
    }
}
