/*
 * Robolectric tests of posting to a circle. An article goes from the chooser through the editor to
 * the submit screen, where a cover is uploaded to object storage, a circle is chosen and the post
 * is sent; a recorded video goes through the recorder's fragments instead. BackendServer.data
 * holds the JSON the backend answers from and the posts it receives, and BackendServer.objects
 * holds uploaded bytes by key. While a test holds the BackendServer class lock, requests stay
 * unanswered, so the test can act while calls are under way.
 */
package com.quaverio.circle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaverio.Js;
import com.quaverio.R;
import com.quaverio.circle.richword.EditorActivity;
import com.quaverio.circle.richword.SubmitEditActivity;
import com.quaverio.circle.video.RecorderActivity;
import com.quaverio.newcircle.video.SmallVideoActivityTest;
import com.quaverio.newcircle.video.VideoDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticlePostTest {

    @Before
    public void setUp() throws Exception {
        Js.start();
        // Granted up front so the screens go straight to their work; the permission test below
        // denies two of these again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Undoes catchCrashes, whose handler would otherwise keep collecting crashes during later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** What reaches a thread's end uncaught from now on (on a device, each stops the app). */
    public static List<Throwable> catchCrashes() {
        // A copy-on-write list, because the handler adds from other threads while the test reads.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        return crashes;
    }

    /** Waits until the app's shared HTTP client has as many calls under way as that. */
    public static void waitForCalls(final int count) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The comparison is exact, so waitForCalls(0) waits until everything in flight has
                // completed.
                return OkHttpClientProvider.getOkHttpClient().dispatcher().runningCallsCount() == count;
            }
        });
    }

    /** The submit screen as the editor opens it with a cover (a 64x48 JPEG) and a circle already chosen. */
    static ActivityController<SubmitEditActivity> openSubmitWithCoverAndCircle() throws Exception {
        File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
        // A blank 64x48 RGB image written as JPEG; its size is what imageWidth and imageHeight are
        // expected to report.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", cover);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("userID", "7")
                .putExtra("TITLE_PARAM", "周末赛道日").putExtra("CONTENT_PARAM", "赛道上的一天")
                .putExtra("topic", "赛车改装").putExtra("topicId", "11").putExtra("imgPath", cover.getPath());
        // The editor's next button starts the submit screen, and the intent it started is taken
        // from the application to build the returned controller.
        Robolectric.buildActivity(EditorActivity.class, intent).setup().get().findViewById(R.id.text_next).performClick();
        // A controller is returned so tests can drive the screen's lifecycle, as
        // leavingBeforeTheSubmitIsAnsweredDoesNotCrash does with destroy.
        return Robolectric.buildActivity(SubmitEditActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    static void waitUntilEnabled(final View button) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isEnabled();
            }
        });
    }

    /** The chooser as the Android host starts it, then the article branch to the submit screen. */
    static SubmitEditActivity openSubmit(String title, String content) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleChooseActivity.class).putExtra("userID", "7");
        Activity chooser = Robolectric.buildActivity(CircleChooseActivity.class, intent).setup().get();
        chooser.findViewById(R.id.choose_ll_post).performClick();
        EditorActivity editor = Js.openStarted();
        ((EditText) editor.findViewById(R.id.editor_et_title)).setText(title);
        ((EditText) editor.findViewById(R.id.editor_et_content)).setText(content);
        editor.findViewById(R.id.text_next).performClick();
        // Moving on from the editor finishes it.
        assertTrue(editor.isFinishing());
        return Js.openStarted();
    }

    /** The device's part: a small JPEG in the device's MediaStore. */
    public static Uri albumImage() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "cover.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The resolver gives the new row a DATA path, and the JPEG is written there so path
        // lookups from the Uri find a real file.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            // The folder of that path may not exist yet.
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        }
        return uri;
    }

    @Test
    public void articleWithCoverAndCircleIsPosted() throws Exception {
        final SubmitEditActivity submit = openSubmit("周末赛道日", "赛道上的<b>一天</b>");
        final TextView button = (TextView) submit.findViewById(R.id.fragment_btn_submit);
        // Disabled until both a cover and a circle are set.
        assertFalse(button.isEnabled());

        submit.findViewById(R.id.fragment_ll_img_upload).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.item_choose_img).performClick();
        Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The album pick comes back as the result of ACTION_GET_CONTENT, with the MediaStore Uri
        // as its data.
        shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(albumImage()));
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !BackendServer.objects.isEmpty();
            }
        });
        String key = BackendServer.objects.keySet().iterator().next();
        // Object keys start with the bucket, the upload folder and the user id 7 from the
        // chooser's intent.
        assertTrue(key, key.startsWith("lesu123/ossUserUpload/ImageFile//7/"));
        // A cover alone is not enough.
        assertFalse(button.isEnabled());

        submit.findViewById(R.id.fragment_ll_choose_topic).performClick();
        Js.idle();
        final PullToRefreshListView list = (PullToRefreshListView) submit.findViewById(R.id.fragment_list);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than two entries shows that the circle list has loaded.
                return list.getRefreshableView().getAdapter() != null
                        && list.getRefreshableView().getAdapter().getCount() > 2;
            }
        });
        ListView listView = list.getRefreshableView();
        // Position 1 is the circle whose name the next assertion expects.
        listView.performItemClick(null, 1, 0);
        Js.idle();
        assertEquals("赛车改装", ((TextView) submit.findViewById(R.id.fragment_tv_topic)).getText().toString());
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isEnabled();
            }
        });
        EditText title = (EditText) submit.findViewById(R.id.fragment_et_title);
        // A title of only whitespace counts as empty and disables the button again.
        title.setText(" ");
        assertFalse(button.isEnabled());
        title.setText("周末赛道日");
        assertTrue(button.isEnabled());

        button.performClick();
        Js.event("momentPostSuccess");
        assertTrue(submit.isFinishing());
        JsonArray posts = BackendServer.data.getAsJsonArray("posts");
        assertEquals(1, posts.size());
        JsonObject post = posts.get(0).getAsJsonObject();
        assertEquals("racerArticle", post.get("informationType").getAsString());
        assertEquals("周末赛道日", post.get("title").getAsString());
        assertEquals("7", post.get("userId").getAsString());
        assertEquals("11", post.get("informationGroupIds").getAsString());
        // The image URL is the storage host followed by the key without its bucket prefix.
        assertEquals("http://lesu123.oss-cn-hangzhou.aliyuncs.com/" + key.substring("lesu123/".length()), post.get("image").getAsString());
        assertEquals("64", post.get("imageWidth").getAsString());
        assertEquals("48", post.get("imageHeight").getAsString());
        // The content is turned into HTML as plain characters, so the typed <b> tags come out
        // escaped rather than as bold.
        assertEquals(Html.toHtml(new SpannableString("赛道上的<b>一天</b>")), post.get("richText").getAsString());
    }

    @Test
    public void titleIsLimitedToFortyUnits() throws Exception {
        SubmitEditActivity submit = openSubmit("", "内容");
        EditText title = (EditText) submit.findViewById(R.id.fragment_et_title);
        title.setText("F1 赛车赛车赛车赛车赛车赛车赛车赛车赛车赛车赛车");
        // 21 characters are kept: "F1 " plus 18 Chinese ones. Counting ASCII as one unit and
        // Chinese as two gives 39, and one more character would make 41, which fits the forty-unit
        // limit the test name gives.
        assertEquals("F1 赛车赛车赛车赛车赛车赛车赛车赛车赛车赛车赛车".substring(0, 21), title.getText().toString());
        // The cut is reported with a toast.
        assertEquals("字数超过限制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheEditorAndTheSubmitScreenAsksFirst() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("userID", "7");
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        editor.onBackPressed();
        Js.idle();
        // Back alone only asks; the dialog's positive button is what finishes.
        assertFalse(editor.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Js.idle();
        assertTrue(editor.isFinishing());

        SubmitEditActivity submit = openSubmit("标题", "内容");
        submit.onBackPressed();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("放弃保存吗？", ((TextView) pop.getContentView().findViewById(R.id.threetv_des)).getText().toString());
        // The submit screen asks through a popup rather than a dialog, and its ok button finishes.
        assertFalse(submit.isFinishing());
        pop.getContentView().findViewById(R.id.threebut_ok).performClick();
        assertTrue(submit.isFinishing());
    }

    @Test
    @Config(shadows = VideoDevice.ShadowRetriever.class)
    public void recordedVideoFromTheChooserIsPosted() throws Exception {
        VideoDevice.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleChooseActivity.class).putExtra("userID", "7");
        Activity chooser = Robolectric.buildActivity(CircleChooseActivity.class, intent).setup().get();
        chooser.findViewById(R.id.choose_ll_samll_video).performClick();
        // Choosing the small-video option finishes the chooser as it starts the recorder.
        assertTrue(chooser.isFinishing());
        RecorderActivity recorder = Js.openStarted();
        SmallVideoActivityTest.waitForServer(recorder);
        File recorded = SmallVideoActivityTest.record(recorder);
        SmallVideoActivityTest.waitFor(recorder, "PreVideoFragment");
        recorder.getFragmentManager().findFragmentByTag("PreVideoFragment").getView()
                .findViewById(R.id.fragment_iv_video_ok).performClick();
        SmallVideoActivityTest.waitFor(recorder, "ReleaseFragment");
        Fragment release = recorder.getFragmentManager().findFragmentByTag("ReleaseFragment");
        // Chooses the circle at list position 1 in the release fragment.
        SmallVideoActivityTest.chooseCircle(recorder, release, 1);
        ((EditText) release.getView().findViewById(R.id.release_et_content)).setText("赛道录像");
        release.getView().findViewById(R.id.text_next).performClick();
        Js.event("momentPostSuccess");

        JsonObject post = BackendServer.data.getAsJsonArray("posts").get(0).getAsJsonObject();
        assertEquals("racerVideo", post.get("informationType").getAsString());
        assertEquals("7", post.get("userId").getAsString());
        assertEquals("赛道录像", post.get("brief").getAsString());
        // The post holds a public URL; rewriting its host part to the bucket prefix turns it back
        // into the object key, and the stored bytes must be as long as the recorded file.
        String videoKey = post.get("videoUrl").getAsString().replaceFirst("http://hiracerapp\\.[^/]+/", "hiracerapp/");
        assertEquals(recorded.length(), BackendServer.objects.get(videoKey).length);
    }

    @Test
    public void withoutPermissionsTheChooserAsksAndOpensTheEditorOnceGranted() throws Exception {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Only the two storage permissions are taken away; the camera and audio ones from setUp
        // stay granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perms);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleChooseActivity.class).putExtra("userID", "7");
        CircleChooseActivity chooser = Robolectric.buildActivity(CircleChooseActivity.class, intent).setup().get();
        chooser.findViewById(R.id.choose_ll_post).performClick();
        // Robolectric records a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(chooser).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(chooser).getLastRequestedPermission();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // The result is delivered by hand, as granted, with the same request code the chooser
        // used.
        chooser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(EditorActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void coverUploadWaitsForTheStorageTokenItAsksFor() throws Exception {
        ActivityController<SubmitEditActivity> controller;
        // The lock is held across both the wait and the sleep, so neither call can be answered
        // before the sleep ends.
        synchronized (BackendServer.class) {
            // the backend answers nothing yet: the token asked for on opening and the one the
            // storage client asks for at the cover's upload are both under way, and stay so for
            // longer than the client's retries (200 and 400 ms) take
            controller = openSubmitWithCoverAndCircle();
            waitForCalls(2);
            Thread.sleep(2000);
        }
        View button = controller.get().findViewById(R.id.fragment_btn_submit);
        // Once the lock is released both calls are answered, and the button becoming enabled shows
        // that the cover upload finished with the token.
        waitUntilEnabled(button);
        button.performClick();
        Js.event("momentPostSuccess");
        String image = BackendServer.data.getAsJsonArray("posts").get(0).getAsJsonObject().get("image").getAsString();
        // The post's image URL must map back to an object that was actually stored.
        assertTrue(BackendServer.objects.containsKey(image.replace("http://lesu123.oss-cn-hangzhou.aliyuncs.com/", "lesu123/")));
    }

    @Test
    public void submitAnsweredWithAnErrorStaysOnTheScreen() throws Exception {
        SubmitEditActivity submit = openSubmitWithCoverAndCircle().get();
        View button = submit.findViewById(R.id.fragment_btn_submit);
        waitUntilEnabled(button);
        // Without "posts", the submit gets an error answer.
        BackendServer.data.remove("posts");
        button.performClick();
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "网络连接失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // No event reaches JavaScript, and the screen stays open for another try.
        assertTrue(Js.host().getCurrentReactContext().getEmittedEvents().isEmpty());
        assertFalse(submit.isFinishing());
    }

    @Test
    public void leavingBeforeTheSubmitIsAnsweredDoesNotCrash() throws Exception {
        List<Throwable> crashes = catchCrashes();
        ActivityController<SubmitEditActivity> controller = openSubmitWithCoverAndCircle();
        View button = controller.get().findViewById(R.id.fragment_btn_submit);
        waitUntilEnabled(button);
        // Waiting for zero calls first means the single call counted next is the submit itself.
        waitForCalls(0);
        synchronized (BackendServer.class) {
            button.performClick();
            waitForCalls(1);
            // The activity is destroyed while the submit is held unanswered under the lock.
            controller.pause().stop().destroy();
        }
        Js.event("momentPostSuccess");
        waitForCalls(0);
        // Gives late callbacks time to run, and to crash if they would, before the check.
        Thread.sleep(200);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void backFromTheCircleListGivesTheHeaderBack() throws Exception {
        SubmitEditActivity submit = openSubmit("标题", "内容");
        submit.findViewById(R.id.fragment_ll_choose_topic).performClick();
        Js.idle();
        // Back from the circle list returns to the form rather than leaving the screen.
        submit.onBackPressed();
        Js.idle();
        TextView back = (TextView) submit.findViewById(R.id.tv_back);
        assertEquals("查看内容", back.getText().toString());
        assertEquals("发布帖子", ((TextView) submit.findViewById(R.id.tv_head_text)).getText().toString());
        back.performClick();
        // The header's back text now leads to the editor and closes this screen.
        assertEquals(EditorActivity.class.getName(), shadowOf(submit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(submit.isFinishing());
    }

    @Test
    public void circleListAnsweredWithAnErrorStaysEmpty() throws Exception {
        List<Throwable> crashes = catchCrashes();
        // Without "circles", the circle list request gets an error answer.
        BackendServer.data.remove("circles");
        SubmitEditActivity submit = openSubmit("标题", "内容");
        // Requests made on opening must finish first, so the one call counted next is the circle
        // list's.
        waitForCalls(0);
        synchronized (BackendServer.class) {
            submit.findViewById(R.id.fragment_ll_choose_topic).performClick();
            Js.idle();
            waitForCalls(1);
        }
        waitForCalls(0);
        Thread.sleep(200);
        Js.idle();
        assertTrue(crashes.toString(), crashes.isEmpty());
        // The list never gets an adapter after the error.
        assertNull(((PullToRefreshListView) submit.findViewById(R.id.fragment_list)).getRefreshableView().getAdapter());
    }
}
