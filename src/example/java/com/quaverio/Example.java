/*
 * Runs the app's native screens end to end in Robolectric, one test per feature. Each test starts
 * the backend replacement and the React Native screen through Js.start, calls a native module
 * method by name as JS would, opens whatever activity or dialog that call started, clicks through
 * its views, and then waits for the event or backend data that shows the flow finished. The
 * device's side of each flow is set up inside the test before the call that needs it: files in
 * storage, MediaStore rows, granted permissions and the stored userId. Started activities are
 * consumed in order by Js.openStarted, and screenshots are named per step.
 */
package com.quaverio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.luck.picture.lib.PictureSelectorActivity;
import com.quaverio.R;
import com.quaverio.circle.video.videoforrn.RNVideoPlayer;
import com.quaverio.newcircle.picture.NewTopicListActivity;
import com.quaverio.photopicker.PickerDevice;
import com.reactnativenavigation.controllers.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app in Robolectric with the backend replacement, and JS played by these calls.
 * Every event that reaches JS is printed as "JS <- …". Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void dialogs() throws Exception {
        Js.start();
        // Js.call idles the main looper after the call, so the dialog activity's start is already
        // queued when openStarted runs on the next line.
        Js.call("RNTipShowManager", "showAlertTitleContentWithOK", "提示", "保存成功");
        // The alert is shown as an Activity here, so its buttons are found on it directly.
        Activity dialog = Js.openStarted();
        Js.screenshot(dialog, "dialog-alert");
        // The plain alert's only button; no event is awaited after it.
        dialog.findViewById(R.id.twobut_ok).performClick();
        // The ls variant gets one argument more than the call above; its dialog is closed at once,
        // with no screenshot and no awaited event.
        Js.call("RNTipShowManager", "lsShowAlertTitleContentWithOK", "Notice", "Saved", "Got it");
        Js.openStarted().findViewById(R.id.twobut_ok).performClick();

        Js.call("RNTipShowManager", "showAlertTitleTextFieldWithCanOK", "昵称");
        dialog = Js.openStarted();
        ((EditText) dialog.findViewById(R.id.oneet_name)).setText("  赛车手 ");
        Js.screenshot(dialog, "dialog-text-field");
        dialog.findViewById(R.id.onebut_ok).performClick();
        // Blocks for up to 20 s until an event of this name is in the React context's emitted
        // list; it returns the first match and leaves it in place.
        Js.event("showAlertTitleTextFieldWithCanOKCallback");
        Js.call("RNTipShowManager", "lsShowAlertTitleTextFieldWithCanOK", "Name", "Back", "Done");
        // Cancel on the ls variant awaits no event, so this step only has to run without throwing.
        Js.openStarted().findViewById(R.id.onebut_cancel).performClick();

        Js.call("RNTipShowManager", "showAlertTitleContentWithCanOK", "退出", "确定要退出吗？");
        dialog = Js.openStarted();
        Js.screenshot(dialog, "dialog-content");
        dialog.findViewById(R.id.threebut_ok).performClick();
        Js.event("showAlertTitleContentWithCanOKCallback");
        Js.call("RNTipShowManager", "lsShowAlertTitleContentWithCanOK", "Leave", "Sure?", "Stay", "Leave");
        // As with the other ls variants, cancel is clicked and nothing is awaited.
        Js.openStarted().findViewById(R.id.threebut_cancel).performClick();

        Js.call("RNTipShowManager", "setIOSIconBadgeWithBadgeValue", "3");
        // Real time, not looper time, so any work the badge call started off the main thread can
        // run before the test ends.
        Thread.sleep(300);
    }

    @Test
    public void videoPlayer() throws Exception {
        // The returned screen supplies both the cache directory for the cover and the fragment
        // manager that holds the player.
        Activity screen = Js.start();
        // the device's part: a recorded video and its cover picture in storage
        File cover = new File(screen.getCacheDir(), "race.png");
        // A 320x180 cover is written as PNG, for which the quality argument of compress is
        // ignored.
        Bitmap picture = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0x2E, 0x7D, 0x32));
        try (FileOutputStream out = new FileOutputStream(cover)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The video path needs no file: playVideo below registers media info for whatever path the
        // view holds. The cover is passed as a file: URI built from the absolute cache path.
        Js.call("NativeVideoPlayerManager", "showVideo", "/sdcard/DCIM/Camera/race.mp4", "file://" + cover);
        Thread.sleep(1000); // the cover is decoded on Fresco's threads
        // Runs on the main looper whatever the decoding threads posted back during the sleep.
        Js.idle();
        // The player is a DialogFragment added under the tag ChooseDialogFragment, not a started
        // activity, so it is looked up by tag rather than with openStarted.
        Dialog dialog = ((RNVideoPlayer) screen.getFragmentManager().findFragmentByTag("ChooseDialogFragment")).getDialog();
        // The dialog has its own window, so the Window overload of screenshot is used rather than
        // the activity's.
        Js.screenshot(dialog.getWindow(), "video-cover");
        // Prepares a player for the view's path and delivers the view's own prepared listener.
        Js.playVideo((VideoView) dialog.findViewById(R.id.rn_video_view));
        Js.screenshot(dialog.getWindow(), "video-playing");
        // A click on the container; nothing is checked afterwards.
        dialog.findViewById(R.id.ll_rn_video_view).performClick();

        // Empty path and cover; nothing is opened or checked, so this call only has to run without
        // throwing.
        Js.call("NativeVideoPlayerManager", "showVideo", "", "");
    }

    @Test
    public void share() throws Exception {
        Js.start();
        // The third argument is left empty; the last is the link that is shared.
        Js.call("ShareManager", "showShareView", "赛事直播", "今晚八点开赛", "", "http://www.sample-host.example/live/1");
        Activity pop = Js.openStarted();
        Js.screenshot(pop, "share-pop");
        // The wx button starts the share chooser for a result, which is answered on the next line.
        pop.findViewById(R.id.wx).performClick();
        // The share chooser answers as the device would once the content went out.
        shadowOf(pop).receiveResult(shadowOf(pop).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The pop-up reports the RESULT_OK answer to JS as this event.
        Js.event("UMShareResultDeviceEvent");

        // Granted only now, after the first share ran without them; they stay granted for the rest
        // of the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // One link spec per platform key, all with the same title and links and differing only in
        // desc. HashMap keeps no insertion order.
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
        Js.screenshot(pop, "share-pop-with-arr");
        pop.findViewById(R.id.qq_arr).performClick();
        // The chooser that qq_arr started; its EXTRA_INTENT holds the wrapped share intent,
        // printed for inspection.
        Intent chooser = shadowOf(pop).getNextStartedActivityForResult().intent;
        System.out.println("share: " + chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        shadowOf(pop).receiveResult(chooser, Activity.RESULT_OK, null);
        // Events accumulate in the same React context, so two means the first share's result event
        // plus this one. Any other emitted event would keep the count from ever equalling 2 and
        // end in the 20 s timeout.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Js.host().getCurrentReactContext().getEmittedEvents().size() == 2;
            }
        });
    }

    @Test
    public void calendar() throws Exception {
        Js.start();
        Js.call("AndroidCalendarManager", "showCanlendar");
        final Activity calendar = Js.openStarted();
        // The month label is filled after the screen opens; waitUntil polls every 20 ms, idling
        // the looper between checks, until its text length is above zero.
        Js.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) calendar.findViewById(R.id.tv_month)).length() > 0;
            }
        });
        Js.screenshot(calendar, "calendar");
    }

    @Test
    public void topicPost() throws Exception {
        Js.start();
        // Must run before the post screen opens: it grants read permission and puts three JPEGs
        // into MediaStore for the picker to list.
        PickerDevice.addImages(Color.RED, Color.BLUE, Color.GREEN);
        Js.call("TopicPostManager", "jumpToTopicPostView", "#赛道日#", "12", "10579");
        Activity post = Js.openStarted();
        Js.screenshot(post, "topic-post");
        // Taps the add tile, opens the picker and selects its first three photos after the camera
        // tile.
        Activity picker = PickerDevice.pick(post, 3);
        Js.screenshot(picker, "topic-picker");
        // Clicks 完成 in the picker and hands its result back to the post screen.
        PickerDevice.done(post, picker);
        // Waits until the backend holds all three pictures and OkHttp has no running calls, so the
        // preview tap below doesn't race an upload.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.data.getAsJsonArray("topicPictures").size() == 3
                        && OkHttpClientProvider.getOkHttpClient().dispatcher().runningCallsCount() == 0;
            }
        });
        // Position 1 is the second photo tile.
        PickerDevice.tap((RecyclerView) post.findViewById(R.id.recycler_view), 1);
        Activity preview = Js.openStarted();
        Js.screenshot(preview, "topic-preview");
        // Deletes the photo shown in the preview.
        PickerDevice.deleteInPreview(preview);
        preview.onBackPressed();
        // Runs after the back press, so the result the preview holds at that point is what answer
        // hands to the post screen.
        PickerDevice.answer(post, preview);
        ((EditText) post.findViewById(R.id.et_context)).append("周末一起跑");
        final RecyclerView photos = (RecyclerView) post.findViewById(R.id.recycler_view);
        // Three children are the two photos left out of three after the delete, plus the add tile
        // at the end. Child 1 must also have its image loaded before the screenshot.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos.getChildCount() == 3
                        && ((ImageView) photos.getChildAt(1).findViewById(R.id.iv_photo)).getDrawable() != null;
            }
        });
        Js.screenshot(post, "topic-post-photos");
        post.findViewById(R.id.tv_send).performClick();
        // The send tap reports this event to JS once the post has gone through.
        Js.event("TopicPostSucceedNoti");

        // Same screen with a fourth argument; this time only text is sent, with no photos.
        Js.call("TopicPostManager", "jumpToTopicPostViewWithTag", "#赛道日#", "12", "10579", "home");
        post = Js.openStarted();
        ((EditText) post.findViewById(R.id.et_context)).append("只有文字");
        Js.screenshot(post, "topic-post-tag");
        post.findViewById(R.id.tv_send).performClick();
        Js.event("TopicPostSucceedNotiWithTag");
        System.out.println("posts: " + BackendServer.data.getAsJsonArray("topicPosts"));
    }

    @Test
    public void picturePost() throws Exception {
        // Kept as NavigationActivity for its fragment manager, which holds the chooser below.
        NavigationActivity rn = Js.start();
        // the device's part: JS's userId, two pictures in the gallery, permissions granted
        final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Puts userId into catalystLocalStorage, the table React Native's AsyncStorage reads, as
        // JS would have after a login.
        ContentValues userId = new ContentValues();
        userId.put("key", "userId");
        userId.put("value", "u1");
        ReactDatabaseSupplier.getInstance(app).get().insert("catalystLocalStorage", null, userId);
        int[] colours = {0x3a8ee6, 0xe65c3a};
        // For each colour: insert a MediaStore row, read back the DATA path the provider assigned,
        // create its folders and write a 120x90 JPEG there with ImageIO. java.awt.Color(int) takes
        // 0xRRGGBB and makes it opaque.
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

        // The chooser is a DialogFragment on the React Native activity, so it is found by tag
        // instead of being opened from the started queue.
        Js.call("RichTextAndLittleVideoManager", "showRichTextAndLittleVideoEnter", "");
        DialogFragment chooser = (DialogFragment) rn.getFragmentManager().findFragmentByTag("ChooseDialogFragment");
        Js.screenshot(chooser.getDialog().getWindow(), "picture-chooser");
        chooser.getView().findViewById(R.id.choose_ll_post).performClick();
        Activity post = Js.openStarted();
        Js.screenshot(post, "picture-post");

        // This starts the circle list for a result; the list is built from that exact intent and
        // taken through the full lifecycle.
        post.findViewById(R.id.ll_choose_topic_photos).performClick();
        final Activity circles = Robolectric.buildActivity(NewTopicListActivity.class,
                shadowOf(post).getNextStartedActivityForResult().intent).setup().get();
        // The pull-to-refresh wrapper holds the actual ListView, which is what the rows and clicks
        // go through.
        final ListView list = ((PullToRefreshListView) circles.findViewById(R.id.act_pl_topic_list)).getRefreshableView();
        // getCount includes the ListView's header and footer views, and performItemClick counts
        // positions the same way, so position 1 below is on that same scale.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() > 2;
            }
        });
        Js.screenshot(circles, "picture-circles");
        list.performItemClick(null, 1, 0);
        // callOnActivityResult calls the post screen's onActivityResult directly with 666 as the
        // request code and the circle list's result code and intent.
        shadowOf(post).callOnActivityResult(666, shadowOf(circles).getResultCode(), shadowOf(circles).getResultIntent());

        Js.idle();
        ((RecyclerView) post.findViewById(R.id.rl_pre_img)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity picker = Robolectric.buildActivity(PictureSelectorActivity.class,
                shadowOf(post).getNextStartedActivityForResult().intent).setup().get();
        GridView pictures = (GridView) picker.findViewById(android.R.id.list);
        // Positions 0 and 1 with ids 0 and 1: the two gallery pictures inserted above.
        pictures.performItemClick(null, 0, 0);
        pictures.performItemClick(null, 1, 1);
        Js.idle();
        Js.screenshot(picker, "picture-picker");
        // The confirm button sets the selector's result, which the next line hands to the post
        // screen under request code 188.
        picker.findViewById(android.R.id.button1).performClick();
        shadowOf(post).callOnActivityResult(188, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) post.findViewById(R.id.et_content_photos)).setText("周末赛道日");
        // Idle, real sleep, idle again: work done off the main thread during the sleep posts back
        // to the looper, and the second idle runs it.
        Js.idle();
        Thread.sleep(500);
        Js.idle();
        Js.screenshot(post, "picture-post-filled");

        // The done tap is held back until the application's getOss() is non-null; it becomes so
        // only after time passes, so the test polls for it.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getOss() != null;
            }
        });
        post.findViewById(R.id.tv_done).performClick();
        Js.event("momentPostSuccess");
        // Prints the backend's posts array, which should now include this post.
        System.out.println("posted: " + BackendServer.data.getAsJsonArray("posts"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.quaverio.newcircle.video.VideoDevice.ShadowRetriever.class)
    public void smallVideoPost() throws Exception {
        Activity rn = Js.start();
        // the device: a user, the permissions granted, one MP4 video in MediaStore
        com.facebook.react.modules.storage.ReactDatabaseSupplier.getInstance(rn).get()
                .execSQL("INSERT INTO catalystLocalStorage VALUES ('userId', '42')");
        org.robolectric.Shadows.shadowOf(rn.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WAKE_LOCK);
        // Prepared before the video file is made and registered in MediaStore as video/mp4, so the
        // screen opened next finds it in its list.
        com.quaverio.newcircle.video.VideoDevice.setUp();
        com.quaverio.newcircle.video.VideoDevice.addToMediaStore(com.quaverio.newcircle.video.VideoDevice.makeVideo(
                new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES),
                        "race.mp4"), false), "video/mp4");

        com.quaverio.newcircle.video.SmallVideoActivity video = com.quaverio.newcircle.video.SmallVideoActivityTest.openFromChooser(rn);
        // Returns once the small-video screen has what it loads from the backend.
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitForServer(video);
        Js.screenshot(video, "small-video-videos");
        // Tile 1 opens the preview fragment for that video.
        com.quaverio.newcircle.video.SmallVideoActivityTest.tapTile(video, 1);
        Js.screenshot(video, "small-video-preview");
        video.getFragmentManager().findFragmentByTag("VideoPerViewFragment").getView().findViewById(R.id.but_per_ok).performClick();
        // Polls until a fragment with this tag is attached to the screen.
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitFor(video, "ReleaseFragment");
        android.app.Fragment release = video.getFragmentManager().findFragmentByTag("ReleaseFragment");
        Js.screenshot(video, "small-video-release");
        release.getView().findViewById(R.id.release_ll_choose_topic).performClick();
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitFor(video, "CircleFragment");
        // The circle list's adapter is set after loading, so the wait checks it for null before
        // counting rows.
        final android.widget.ListView circles = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                video.findViewById(R.id.fragment_video_list)).getRefreshableView();
        Js.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return circles.getAdapter() != null && circles.getAdapter().getCount() > 1;
            }
        });
        Js.screenshot(video, "small-video-circles");
        // Picks the circle at position 1 and returns to the release fragment, which is why the
        // fragment reference is still used below.
        circles.performItemClick(null, 1, 0);
        Js.idle();
        ((EditText) release.getView().findViewById(R.id.release_et_content)).setText("周末赛道日");
        release.getView().findViewById(R.id.text_next).performClick();
        Js.event("momentPostSuccess");
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.quaverio.newcircle.video.VideoDevice.ShadowRetriever.class)
    public void articlePost() throws Exception {
        // The returned screen is unused; starting it still starts the backend and the React
        // context that events are read from.
        Js.start();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        // the Android host starts the chooser with the user's id
        android.content.Intent start = new android.content.Intent(app, com.quaverio.circle.CircleChooseActivity.class)
                .putExtra("userID", "7");
        Activity chooser = org.robolectric.Robolectric.buildActivity(com.quaverio.circle.CircleChooseActivity.class, start).setup().get();
        Js.screenshot(chooser, "article-chooser");
        chooser.findViewById(R.id.choose_ll_post).performClick();
        Activity editor = Js.openStarted();
        ((EditText) editor.findViewById(R.id.editor_et_title)).setText("周末赛道日");
        ((EditText) editor.findViewById(R.id.editor_et_content)).setText("赛道上的一天");
        Js.screenshot(editor, "article-editor");
        // text_next starts the submit screen, opened next.
        editor.findViewById(R.id.text_next).performClick();
        final Activity submit = Js.openStarted();
        Js.screenshot(submit, "article-submit");

        submit.findViewById(R.id.fragment_ll_img_upload).performClick();
        // The upload tap opens a PopupWindow, not an activity, so its content view is taken from
        // the application shadow's latest popup.
        org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.item_choose_img).performClick();
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(submit).getNextStartedActivityForResult().intent;
        // Answers the image pick with RESULT_OK and the album image URI that ArticlePostTest
        // supplies.
        org.robolectric.Shadows.shadowOf(submit).receiveResult(pick, Activity.RESULT_OK,
                new android.content.Intent().setData(com.quaverio.circle.ArticlePostTest.albumImage()));
        // The circle list is part of the submit screen, so no activity is opened for it.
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
        Js.screenshot(submit, "article-circles");
        list.getRefreshableView().performItemClick(null, 1, 0);
        Js.idle();
        // The submit button stays disabled until the screen has what it needs, so the test polls
        // isEnabled before clicking.
        Js.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return submit.findViewById(R.id.fragment_btn_submit).isEnabled();
            }
        });
        Js.screenshot(submit, "article-submit-ready");
        submit.findViewById(R.id.fragment_btn_submit).performClick();
        Js.event("momentPostSuccess");

        // the video branch: the small-video screen opened on its recorder, then release, circle, post
        com.quaverio.newcircle.video.VideoDevice.setUp();
        // A new chooser from the same intent, so it gets the same userID as the first.
        chooser = org.robolectric.Robolectric.buildActivity(com.quaverio.circle.CircleChooseActivity.class, start).setup().get();
        chooser.findViewById(R.id.choose_ll_samll_video).performClick();
        // The unchecked cast in openStarted is checked only here, on assignment; a different
        // started class throws ClassCastException.
        final com.quaverio.circle.video.RecorderActivity recorder = Js.openStarted();
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitForServer(recorder);
        Js.screenshot(recorder, "article-recorder");
        // the device writes the video file at the recorder's path, as the camera would
        com.quaverio.newcircle.video.SmallVideoActivityTest.record(recorder);
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitFor(recorder, "PreVideoFragment");
        Js.screenshot(recorder, "article-preview");
        recorder.getFragmentManager().findFragmentByTag("PreVideoFragment").getView()
                .findViewById(R.id.fragment_iv_video_ok).performClick();
        com.quaverio.newcircle.video.SmallVideoActivityTest.waitFor(recorder, "ReleaseFragment");
        android.app.Fragment release = recorder.getFragmentManager().findFragmentByTag("ReleaseFragment");
        // Picks circle 1 for the release from within the recorder screen.
        com.quaverio.newcircle.video.SmallVideoActivityTest.chooseCircle(recorder, release, 1);
        ((EditText) release.getView().findViewById(R.id.release_et_content)).setText("赛道录像");
        Js.screenshot(recorder, "article-release");
        release.getView().findViewById(R.id.text_next).performClick();
        // Two posts: the article above and this video.
        Js.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.data.getAsJsonArray("posts").size() == 2;
            }
        });
        System.out.println("posted: " + BackendServer.data.getAsJsonArray("posts"));
    }

    @Test
    public void imageViewer() throws Exception {
        Js.start();
        // Three string arguments, the first a non-empty id, the others "" and "0".
        Js.call("PhotosShowManager", "showImageCollection", "101", "", "0");
        final Activity viewer = Js.openStarted();
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.act_photo_view_pager);
        // Waits until the first page exists and its ImageView has a drawable, meaning its image
        // has loaded.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
            }
        });
        Js.screenshot(viewer, "image-viewer-collection");
        // With no userId stored yet, this tap opens a popup whose OK button sends GoToLogin to JS.
        viewer.findViewById(R.id.ll_come_on).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.threebut_ok).performClick();
        Js.event("GoToLogin");
        // Stores the userId the login would have left, so the same tap now goes through.
        ContentValues login = new ContentValues();
        login.put("key", "userId");
        login.put("value", "30001");
        ReactDatabaseSupplier.getInstance(viewer).get().insert("catalystLocalStorage", null, login);
        viewer.findViewById(R.id.ll_come_on).performClick();
        viewer.findViewById(R.id.ll_start).performClick();
        // Exact texts are compared, so the wait times out if the backend's starting counts change.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) viewer.findViewById(R.id.tv_praise)).getText().toString().equals("4")
                        && ((TextView) viewer.findViewById(R.id.tv_collec)).getText().toString().equals("2");
            }
        });
        Js.screenshot(viewer, "image-viewer-praised-collected");
        // The assess button opens a comment popup; sending from it reports GoToComment to JS.
        viewer.findViewById(R.id.ll_assess).performClick();
        View commentPop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) commentPop.findViewById(R.id.et_photo_view_content)).setText("漂亮");
        commentPop.findViewById(R.id.btn_send).performClick();
        Js.event("GoToComment");
        // Jumps to page 3 with no animation; the sleep and two idles let that page load before its
        // screenshot.
        pager.setCurrentItem(3, false);
        Js.idle();
        Thread.sleep(1000);
        Js.idle();
        Js.screenshot(viewer, "image-viewer-recommend");

        List<String> urls = Arrays.asList("http://www.photo-club.example/upload/images/n-1.png",
                "http://www.photo-club.example/upload/images/n-2.png",
                "http://www.photo-club.example/upload/images/n-3.png");
        // A plain list of URLs, a title and an empty last argument.
        Js.call("PhotosShowManager", "showImagesArrAction", urls, "新闻图片", "");
        Activity images = Js.openStarted();
        Thread.sleep(1000);
        Js.idle();
        Js.screenshot(images, "image-viewer-images-des");
        // Same URLs, null for the second argument.
        Js.call("PhotosShowManager", "showNewsImageAction", urls, null, "");
        Js.screenshot(Js.openStarted(), "image-viewer-news-images");
        // Here each image is a one-key map with "url": the first and third URLs, then "2" and an
        // empty string.
        Js.call("PhotosShowManager", "showImageAction", Arrays.asList(
                Collections.singletonMap("url", urls.get(0)), Collections.singletonMap("url", urls.get(2))), "2", "");
        Activity image = Js.openStarted();
        Thread.sleep(1000);
        Js.idle();
        Js.screenshot(image, "image-viewer-image-index");
    }
}
