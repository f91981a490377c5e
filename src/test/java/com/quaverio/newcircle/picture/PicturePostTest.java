/*
 * Runs the picture-post flow end to end. It opens the post screen from the chooser's picture
 * button, picks a circle from NewTopicListActivity (request 666) and pictures from the picker
 * (request 188), and edits them in the preview (request 888). It then taps done and checks what
 * reached BackendServer: the form fields in data's posts array and the uploaded bytes in objects.
 * Shared state comes from setUp's userId row, gallery images written through MediaStore, and
 * BackendServer's data and objects. Permissions must be granted before the picture button is
 * pressed, or only a permission request follows. Child screens are built by hand and their results
 * handed back through onActivityResult.
 */
package com.quaverio.newcircle.picture;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaverio.Js;
import com.quaverio.MainApplication;
import com.quaverio.R;
import com.reactnativenavigation.controllers.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicturePostTest {
    private MainApplication app;
    private NavigationActivity rn;

    @Before
    public void setUp() throws Exception {
        rn = Js.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        ContentValues userId = new ContentValues();
        userId.put("key", "userId");
        userId.put("value", "u1");
        // Stores userId u1 as a key/value row in React's local storage table; that id is what the
        // tests expect in the post's userId and in every upload path.
        ReactDatabaseSupplier.getInstance(app).get().insert("catalystLocalStorage", null, userId);
    }

    /**
     * Grants the storage, camera, audio, phone and wake-lock permissions, so the chooser opens the
     * post screen instead of asking for them.
     */
    private void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK);
    }

    /** The device's gallery: small JPEG images saved through MediaStore, newest first; their files' paths. */
    private List<String> galleryOf(int count) throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DISPLAY_NAME, "pic" + i + ".jpg");
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            // the provider stamps the insert time: newest first is the gallery's order, pic0 first here
            row.put(MediaStore.Images.Media.DATE_ADDED, 1000 - i);
            // A second write is needed because DATE_ADDED is set on update; 1000 - i gives pic0
            // the largest value, so picker position 0 is pic0.
            app.getContentResolver().update(uri, row, null, null);
            // Reads back the file path the provider assigned, then writes a real JPEG there so the
            // picker and uploader find bytes.
            Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            c.moveToFirst();
            File file = new File(c.getString(0));
            c.close();
            file.getParentFile().mkdirs();
            // Width 40 + i gives each file different bytes and makes pic0 40x30, which the first
            // test expects as imageWidth and imageHeight.
            ImageIO.write(new BufferedImage(40 + i, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /** JS opens the chooser with that circle; its picture button is pressed. */
    private void pressPicturePost(String groupIdAndName) throws Exception {
        Js.call("RichTextAndLittleVideoManager", "showRichTextAndLittleVideoEnter", groupIdAndName);
        // The chooser is looked up by the fragment tag it is shown under; its picture button is
        // then clicked in its view.
        DialogFragment chooser = (DialogFragment) rn.getFragmentManager().findFragmentByTag("ChooseDialogFragment");
        chooser.getView().findViewById(R.id.choose_ll_post).performClick();
    }

    private PhotosPostActivity openPostScreen(String groupIdAndName) throws Exception {
        grantPermissions();
        pressPicturePost(groupIdAndName);
        return Js.openStarted();
    }

    /** Creates the activity that parent started for a result, as Android would. */
    private static Activity openForResult(Activity parent, int requestCode) throws Exception {
        // Takes the oldest unconsumed start-for-result from the parent, so each call consumes one
        // request, and checks its request code.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Resolves the target class from the intent's component name, so one helper serves the
        // circle list, picker and preview.
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The child is built and set up but gets no link to the parent; its result reaches the
        // parent only through handBack.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands child's result back to parent. */
    private static void answer(Activity parent, int requestCode, Activity child) {
        handBack(parent, requestCode, child);
        Js.idle();
    }

    /** Hands child's result back to parent, and runs nothing that this posts. */
    private static void handBack(Activity parent, int requestCode, Activity child) {
        // The child must have called finish, or its result code and intent would not be final.
        assertTrue(child.isFinishing());
        // Calls the parent's onActivityResult with the child's result, as the framework would
        // after the child closes.
        shadowOf(parent).callOnActivityResult(requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static ListView circleList(Activity list) {
        // The pull-to-refresh widget wraps a ListView; the refreshable view is that inner list.
        return ((PullToRefreshListView) list.findViewById(R.id.act_pl_topic_list)).getRefreshableView();
    }

    private static int circleCount(Activity list) {
        ListView view = circleList(list);
        // Before the first load the list has no adapter, which counts as 0. After it, the header
        // makes the adapter a HeaderViewListAdapter, and only the wrapped circles are counted.
        return view.getAdapter() == null ? 0 : ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Through the grid's add tile, picks the gallery's pictures at those positions. */
    private void pickPictures(PhotosPostActivity post, int... positions) throws Exception {
        handBackPicked(post, positions);
        Js.idle();
    }

    /** As pickPictures, but runs nothing that the answer posts (e.g. the compressor's results). */
    private void handBackPicked(PhotosPostActivity post, int... positions) throws Exception {
        RecyclerView grid = (RecyclerView) post.findViewById(R.id.rl_pre_img);
        Js.idle();
        // The grid always ends with the add tile, so its position is itemCount - 1: with one
        // picture chosen the count is 2 and the tile sits at 1.
        grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView.performClick();
        // Tapping the add tile must start the picker for request 188.
        Activity picker = openForResult(post, 188);
        GridView pictures = (GridView) picker.findViewById(android.R.id.list);
        for (int position : positions) {
            // Positions follow the gallery's newest-first order, so 0 is pic0 and 1 is pic1.
            pictures.performItemClick(null, position, position);
        }
        picker.findViewById(android.R.id.button1).performClick();
        // The result is handed back without idling, which leaves the post screen's reaction to it
        // queued.
        handBack(post, 188, picker);
    }

    private JsonArray posts() {
        // Form fields of each received post request, one JSON object per post.
        return BackendServer.data.getAsJsonArray("posts");
    }

    /** Taps 完成 as a user would once the OSS client is made. */
    private void postWhenOssIsMade(PhotosPostActivity post) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getOss() != null;
            }
        });
        post.findViewById(R.id.tv_done).performClick();
    }

    /** Posts once the OSS client is made: the post carries one picture, that file. */
    private void assertPostedWithTheOnePicture(PhotosPostActivity post, String path) throws Exception {
        // Posting waits for the OSS client, since the upload needs it.
        postWhenOssIsMade(post);

        Js.event("momentPostSuccess");
        // Post fields are flat keys such as pictures[0].url, so a missing pictures[1].url means
        // exactly one picture was sent.
        assertFalse(posts().get(0).getAsJsonObject().has("pictures[1].url"));
        assertEquals(1, BackendServer.objects.size());
        // The stored object is byte-for-byte the gallery file, so a small picture is uploaded
        // unchanged.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(new File(path).toPath()),
                BackendServer.objects.values().iterator().next()));
    }

    @Test
    public void circleFromSearchTwoPicturesAndTextArePosted() throws Exception {
        final List<String> gallery = galleryOf(3);
        PhotosPostActivity post = openPostScreen("");

        // Opens the circle list for request 666; the picked circle comes back through
        // onActivityResult.
        post.findViewById(R.id.ll_choose_topic_photos).performClick();
        final Activity list = openForResult(post, 666);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the server's five circles to load before searching.
                return circleCount(list) == 5;
            }
        });
        EditText search = (EditText) list.findViewById(R.id.act_edit_search);
        search.setText("卡丁");
        // The search runs on the IME search action, not on each text change.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return circleCount(list) == 1;
            }
        });
        // Row 1 is the first circle, because the list's header takes position 0.
        circleList(list).performItemClick(null, 1, 0);
        answer(post, 666, list);
        // The returned circle's name appears on the post screen, while its id 12 is what gets
        // posted.
        assertEquals("卡丁车俱乐部", ((TextView) post.findViewById(R.id.tv_topic_photos)).getText().toString());

        pickPictures(post, 0, 1);
        ((EditText) post.findViewById(R.id.et_content_photos)).setText("周末赛道日");
        postWhenOssIsMade(post);

        // The success event's data carries an android key whose value is android.
        assertEquals("android", ((WritableMap) Js.event("momentPostSuccess").data).getString("android"));
        assertTrue(post.isFinishing());
        assertEquals(1, posts().size());
        JsonObject sent = posts().get(0).getAsJsonObject();
        assertEquals("racerPicture", sent.get("informationType").getAsString());
        assertEquals("u1", sent.get("userId").getAsString());
        assertEquals("12", sent.get("informationGroupIds").getAsString());
        assertEquals("周末赛道日", sent.get("brief").getAsString());
        // Width and height come from the first picture, pic0 at 40x30.
        assertEquals("40", sent.get("imageWidth").getAsString());
        assertEquals("30", sent.get("imageHeight").getAsString());
        assertEquals(2, BackendServer.objects.size());
        for (int i = 0; i < 2; i++) {
            String url = sent.get("pictures[" + i + "].url").getAsString();
            String name = url.replaceFirst("^http://([^.]+)\\.oss-cn-hangzhou\\.aliyuncs\\.com/", "$1/");
            // Uploads go under the bucket hiracerapp, the folder ossUserUpload/ImageFile and then
            // the user id.
            assertTrue(url, name.startsWith("hiracerapp/ossUserUpload/ImageFile/u1/"));
            assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(new File(gallery.get(i)).toPath()),
                    BackendServer.objects.get(name)));
            // picIndex records each picture's order, 0 then 1, matching the order of the picks.
            assertEquals("" + i, sent.get("pictures[" + i + "].picIndex").getAsString());
        }
        // The post's image field reuses the first picture's URL.
        assertEquals(sent.get("pictures[0].url").getAsString(), sent.get("image").getAsString());
    }

    @Test
    public void presetCircleAndTextOnlyIsPostedWithoutPictures() throws Exception {
        // The argument joins a circle id and name with #: 13 is posted as informationGroupIds, and
        // only the name is shown.
        PhotosPostActivity post = openPostScreen("13#拉力赛车迷");
        assertEquals("拉力赛车迷", ((TextView) post.findViewById(R.id.tv_topic_photos)).getText().toString());
        ((EditText) post.findViewById(R.id.et_content_photos)).setText("只有文字");
        post.findViewById(R.id.tv_done).performClick();

        Js.event("momentPostSuccess");
        JsonObject sent = posts().get(0).getAsJsonObject();
        assertEquals("13", sent.get("informationGroupIds").getAsString());
        assertEquals("只有文字", sent.get("brief").getAsString());
        // Without pictures, image is sent as an empty string, and no picture keys or uploads
        // appear.
        assertEquals("", sent.get("image").getAsString());
        assertFalse(sent.has("pictures[0].url"));
        assertTrue(BackendServer.objects.isEmpty());
    }

    @Test
    public void pictureDeletedInThePreviewIsNotPosted() throws Exception {
        final List<String> gallery = galleryOf(2);
        PhotosPostActivity post = openPostScreen("13#拉力赛车迷");
        pickPictures(post, 0, 1);
        RecyclerView grid = (RecyclerView) post.findViewById(R.id.rl_pre_img);
        // Tapping the first picture, pic0, opens the preview for request 888.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity preview = openForResult(post, 888);
        com.quaverio.photopicker.PickerDevice.deleteInPreview(preview);
        preview.onBackPressed();
        answer(post, 888, preview);
        // Two items remain, the surviving pic1 and the add tile, and only pic1 is uploaded.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertPostedWithTheOnePicture(post, gallery.get(1));
    }

    @Test
    public void pickingAgainShowsAndPostsTheSecondPickOnly() throws Exception {
        final List<String> gallery = galleryOf(3);
        PhotosPostActivity post = openPostScreen("13#拉力赛车迷");
        pickPictures(post, 0, 1);
        // A second pick replaces the first instead of adding to it, leaving pic2 plus the add
        // tile.
        pickPictures(post, 2);
        assertEquals(2, ((RecyclerView) post.findViewById(R.id.rl_pre_img)).getAdapter().getItemCount());
        assertPostedWithTheOnePicture(post, gallery.get(2));
    }

    @Test
    public void emptyPostOrNoCircleIsRefused() throws Exception {
        // An empty id and name means no circle is chosen.
        PhotosPostActivity post = openPostScreen("");
        // With no text and no pictures, the content check fails first.
        post.findViewById(R.id.tv_done).performClick();
        assertEquals("内容和图集都为空", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.et_content_photos)).setText("没有圈子");
        // Once text is present, the missing circle is reported next.
        post.findViewById(R.id.tv_done).performClick();
        assertEquals("还没选择圈子", ShadowToast.getTextOfLatestToast());

        // Lets any stray request or event arrive before checking that nothing was sent.
        Thread.sleep(200);
        Js.idle();
        assertTrue(posts().size() == 0);
        assertTrue(Js.host().getCurrentReactContext().getEmittedEvents().isEmpty());
        assertFalse(post.isFinishing());
    }

    @Test
    public void textStopsAt400UnitsCountingChineseAsTwo() throws Exception {
        PhotosPostActivity post = openPostScreen("");
        // "ab" counts 2 units and each of the 200 Chinese characters counts 2, 402 in all.
        StringBuilder text = new StringBuilder("ab");
        for (int i = 0; i < 200; i++) {
            text.append("赛");
        }
        EditText content = (EditText) post.findViewById(R.id.et_content_photos);
        content.setText(text);
        // Input stops at 201 characters: "ab" plus 199 Chinese characters is 2 + 398 = 400 units.
        assertEquals(text.substring(0, 201), content.getText().toString());
        assertEquals("字数超过限制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionsTheChooserAsksAndOpensNothing() throws Exception {
        // No permissions are granted here.
        pressPicturePost("");
        // a fragment asks through Android's permission screen
        android.content.Intent asked = shadowOf(app).getNextStartedActivity();
        // Robolectric records the permission request as a started activity with the platform's
        // request-permissions action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertTrue(Arrays.asList(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Nothing else was started, so the post screen did not open.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
    private Activity openCircleList() {
        // The list is built directly with the user id extra, without going through the post
        // screen.
        return Robolectric.buildActivity(NewTopicListActivity.class,
                new Intent(app, NewTopicListActivity.class).putExtra("userId", "u1")).setup().get();
    }

    private static void waitForCircles(final Activity list, final int count) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return circleCount(list) == count;
            }
        });
    }

    /** The list view counts what its adapter counts, as it must whenever it lays out. */
    private static void assertListViewAgrees(Activity list) {
        // The ListView caches its item count at layout; a mismatch means the adapter's data
        // changed without the list being told on the UI thread.
        assertEquals(circleList(list).getCount(), circleList(list).getAdapter().getCount());
    }

    /** Without running the UI thread, waits until the server's answer is posted to it. */
    private static void waitForAnswerPosted() throws Exception {
        // Allows 20 seconds before failing.
        long end = System.currentTimeMillis() + 20000;
        // Polls until the main looper has queued work, that is, until the answer is posted but not
        // yet run.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static void waitForToast(final String text) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void circleListChangesOnlyOnTheUiThreadOnPullDownAndSearch() throws Exception {
        Activity list = openCircleList();
        waitForCircles(list, 5);
        PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.act_pl_topic_list);
        // The refresh listener is read from the library's private field so a pull-down can be
        // fired without a drag gesture.
        PullToRefreshBase.OnRefreshListener2<ListView> refresh = ReflectionHelpers.getField(pull, "mOnRefreshListener2");
        refresh.onPullDownToRefresh(pull);
        Js.idle();
        // Checked right after the refresh starts and again once the answer is queued: until that
        // answer runs on the UI thread, the adapter's data must not change.
        assertListViewAgrees(list);
        waitForAnswerPosted();
        assertListViewAgrees(list);
        Thread.sleep(200);
        Js.idle();
        // A refresh reloads the same five circles and does not add them to the list.
        assertEquals(5, circleCount(list));

        EditText search = (EditText) list.findViewById(R.id.act_edit_search);
        search.setText("卡丁");
        Js.idle();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForAnswerPosted();
        assertListViewAgrees(list);
        waitForCircles(list, 1);
    }

    @Test
    public void circleListServerErrorIsToldWithoutACrash() throws Exception {
        // With no circles entry, the server fails the list request.
        BackendServer.data.remove("circles");
        Activity list = openCircleList();
        waitForToast("网络连接失败，请稍后再试！");
        assertEquals(0, circleCount(list));
        // Clearing the toast record makes the second wait require a new toast from the failed
        // search.
        ShadowToast.reset();
        EditText search = (EditText) list.findViewById(R.id.act_edit_search);
        search.setText("卡丁");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForToast("网络连接失败，请稍后再试！");
    }

    @Test
    public void serverErrorOnThePostIsToldAndTheScreenStays() throws Exception {
        // With no posts entry, the server fails the post request.
        BackendServer.data.remove("posts");
        PhotosPostActivity post = openPostScreen("13#拉力赛车迷");
        ((EditText) post.findViewById(R.id.et_content_photos)).setText("只有文字");
        post.findViewById(R.id.tv_done).performClick();
        waitForToast("图片上传失败，稍后再试");
        // A failed post emits no event, and the screen stays for another try.
        assertTrue(Js.host().getCurrentReactContext().getEmittedEvents().isEmpty());
        assertFalse(post.isFinishing());
    }

    @Test
    public void doneWhileALargePictureIsCompressedWaitsForIt() throws Exception {
        List<String> gallery = galleryOf(1);
        // Noise from a fixed seed is hard to compress as JPEG, so the file reaches at least 256000
        // bytes, as asserted, and is the same in every run.
        BufferedImage noise = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 800; y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(noise, "jpg", new File(gallery.get(0)));
        assertTrue(new File(gallery.get(0)).length() >= 256000);
        final PhotosPostActivity post = openPostScreen("13#拉力赛车迷");
        // The picked result is handed back without idling, so compression has not finished when
        // done is tapped.
        handBackPicked(post, 0);
        post.findViewById(R.id.tv_done).performClick();
        // Tapping done mid-compression only shows a waiting toast and sends nothing yet.
        assertEquals("正在上传，请稍后～", ShadowToast.getTextOfLatestToast());

        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the private list comperssList holds one entry before posting again.
                return ((List<?>) ReflectionHelpers.getField(post, "comperssList")).size() == 1;
            }
        });
        postWhenOssIsMade(post);
        Js.event("momentPostSuccess");
        assertEquals(1, BackendServer.objects.size());
        assertTrue(posts().get(0).getAsJsonObject().has("pictures[0].url"));
    }

    @Test
    public void failedUploadIsRetriedOnConfirm() throws Exception {
        List<String> gallery = galleryOf(1);
        File picture = new File(gallery.get(0));
        byte[] bytes = java.nio.file.Files.readAllBytes(picture.toPath());
        PhotosPostActivity post = openPostScreen("13#拉力赛车迷");
        pickPictures(post, 0);
        // Deleting the picked file makes its upload fail.
        assertTrue(picture.delete());
        postWhenOssIsMade(post);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failure shows an AlertDialog offering a retry.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The file is restored before confirming, so the retry uploads exactly these bytes and
        // only one object is stored.
        java.nio.file.Files.write(picture.toPath(), bytes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Js.event("momentPostSuccess");
        assertEquals(1, BackendServer.objects.size());
        assertTrue(Arrays.equals(bytes, BackendServer.objects.values().iterator().next()));
    }
}
