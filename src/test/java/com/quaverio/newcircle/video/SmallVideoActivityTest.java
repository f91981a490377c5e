/*
 * Robolectric tests that drive the small-video posting flow end to end. A chooser dialog leads
 * into SmallVideoActivity, whose grid of local videos and record tile lead through preview,
 * recorder and release fragments. Posting is checked against BackendServer's data and stored
 * objects. The static helpers chain into each flow (openFromChooser, waitForServer and tapTile,
 * pickVideo or record, chooseCircle), and each waits on a fragment tag or server state before it
 * clicks. Tests that change sysParameters do so before the activity opens, so the new value is the
 * one read.
 */
package com.quaverio.newcircle.video;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.quaverio.Js;
import com.quaverio.MainApplication;
import com.quaverio.R;
import com.quaverio.circle.video.Constants;
import com.quaverio.circle.video.RecorderActivity;
import com.quaverio.newcircle.video.view.VideoPerViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow retriever from VideoDevice is installed for every test in the class, so each screen
 * here runs with it in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoDevice.ShadowRetriever.class)
public class SmallVideoActivityTest {
    /**
     * Public Movies folder; tests write their sample videos here before adding them to the media
     * store.
     */
    private File movies;
    /**
     * Activity returned by Js.start in setUp; the chooser dialog and other fragments opened from
     * it are looked up in its fragment manager.
     */
    private Activity rn;

    @Before
    public void setUp() throws Exception {
        rn = Js.start();
        // Stores userId 42 in React Native's local storage table, which is why upload keys are
        // expected under ImageFile/42/ and posts carry userId 42.
        ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).get()
                .execSQL("INSERT INTO catalystLocalStorage VALUES ('userId', '42')");
        // All runtime permissions the flows touch are granted up front, so no screen stops at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK);
        VideoDevice.setUp();
        // Only the Movies path is kept; DCIM is just created so the folder exists before any
        // activity opens.
        movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
    }

    /** JS opens the chooser (no circle given) on its screen; the video button is pressed. */
    public static SmallVideoActivity openFromChooser(Activity rn) throws Exception {
        Js.call("RichTextAndLittleVideoManager", "showRichTextAndLittleVideoEnter", "");
        // The chooser is looked up right after the call, so the dialog must already be added by
        // then; if it is not, the next line fails with a NullPointerException.
        DialogFragment chooser = (DialogFragment) rn.getFragmentManager().findFragmentByTag("ChooseDialogFragment");
        chooser.getView().findViewById(R.id.choose_ll_samll_video).performClick();
        return Js.openStarted();
    }

    /**
     * Returns null when no fragment with that tag is added, so callers chain calls on it only
     * after waitFor.
     */
    static Fragment fragment(Activity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    public static void waitFor(final Activity activity, final String tag) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = fragment(activity, tag);
                // A fragment that is added but hidden behind another does not count; only a
                // visible one ends the wait.
                return fragment != null && fragment.isVisible();
            }
        });
    }

    /** Taps the grid's tile (0: record, then the videos). */
    public static void tapTile(SmallVideoActivity activity, final int position) throws Exception {
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_video_prevideo);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view holder stays null until that position is laid out and bound, so the
                // click below cannot hit a missing tile.
                return grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(position) != null;
            }
        });
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling after the click lets the fragment transaction posted by the tile run before the
        // caller checks for the next screen.
        Js.idle();
    }

    /** Waits as a user would: until the OSS client is made and the server's size limits are read. */
    public static void waitForServer(final SmallVideoActivity activity) throws Exception {
        // Read at call time, so a test that changed sizeLimitForAndroid beforehand waits for its
        // own value. For example, "10,1,30" matches only once getX86MIX is 10, getR7MIN is 1 and
        // getR7MIX is 30, joined in that order.
        final String limits = BackendServer.data.getAsJsonObject("sysParameters").get("sizeLimitForAndroid").getAsString();
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the OSS client exists on the application and all three limits
                // equal the server string.
                return ((MainApplication) RuntimeEnvironment.getApplication()).getOss() != null
                        && limits.equals(activity.getX86MIX() + "," + activity.getR7MIN() + "," + activity.getR7MIX());
            }
        });
    }

    /** Taps a video in the grid and OK on its preview: the release screen. */
    static Fragment pickVideo(SmallVideoActivity activity, int position) throws Exception {
        // Waiting for the server first means the preview already works with the server's limits,
        // not with defaults.
        waitForServer(activity);
        tapTile(activity, position);
        waitFor(activity, "VideoPerViewFragment");
        fragment(activity, "VideoPerViewFragment").getView().findViewById(R.id.but_per_ok).performClick();
        waitFor(activity, "ReleaseFragment");
        // The release screen is returned only after an object under the user-42 image prefix is
        // stored. The first test checks the post's cover key against this same prefix.
        waitForObject("hiracerapp/ossUserUpload/ImageFile/42/");
        return fragment(activity, "ReleaseFragment");
    }

    static String releasedPath(Fragment release) {
        // This is the path the release fragment was opened with; tests compare it with the picked,
        // recorded or re-encoded file.
        return release.getArguments().getString("videoPath");
    }

    /** Records on the recorder's button: the device writes the video where the recorder asked; stop. */
    public static File record(Activity activity) throws Exception {
        waitFor(activity, "RecorderFragment");
        View start = fragment(activity, "RecorderFragment").getView().findViewById(R.id.recorder_start);
        start.performClick();
        // The first click started recording, so the private mediaRecorder field is set and its
        // shadow knows the output path.
        MediaRecorder recorder = ReflectionHelpers.getField(fragment(activity, "RecorderFragment"), "mediaRecorder");
        // A real file is made at the path the recorder was given, before stop, so the screens that
        // follow have a video to read.
        File recorded = VideoDevice.makeVideo(new File(shadowOf(recorder).getOutputPath()), false);
        // The same button stops recording on its second click.
        start.performClick();
        Js.idle();
        return recorded;
    }

    /** From the release screen, picks the circle at that position of the list. */
    public static void chooseCircle(Activity activity, Fragment release, final int position) throws Exception {
        release.getView().findViewById(R.id.release_ll_choose_topic).performClick();
        waitFor(activity, "CircleFragment");
        // The circle list is the ListView inside the PullToRefreshListView, not the wrapper
        // itself.
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.fragment_video_list)).getRefreshableView();
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs more rows than the position: position 2 needs at least 3 rows, so
                // performItemClick never targets a row that is not loaded.
                return list.getAdapter() != null && list.getAdapter().getCount() > position;
            }
        });
        // The item click is dispatched with no view and id 0; only the position selects the
        // circle.
        list.performItemClick(null, position, 0);
        Js.idle();
    }

    static void waitForObject(final String prefix) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any stored key with the prefix ends the wait; the rest of the name is not
                // checked.
                for (String name : BackendServer.objects.keySet()) {
                    if (name.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void videoPostFromTheGridReachesStorageAndJs() throws Exception {
        File video = VideoDevice.makeVideo(new File(movies, "race.mp4"), false);
        VideoDevice.addToMediaStore(video, "video/mp4");
        // A 3gp entry is added alongside the mp4 so the grid count below shows which entries
        // become tiles.
        VideoDevice.addToMediaStore(VideoDevice.makeVideo(new File(movies, "race.3gp"), false), "video/3gpp");
        SmallVideoActivity activity = openFromChooser(rn);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_video_prevideo);

        Fragment release = pickVideo(activity, 1);
        // The count is 2: tile 0 is the record tile and tile 1 is the mp4, so the 3gp entry adds
        // no tile.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(video.getPath(), releasedPath(release));
        waitForObject("hiracerapp/ossUserUpload/ImageFile/42/");

        // The circle at row 2 is the one whose topic name and informationGroupIds of 12 are
        // asserted below.
        chooseCircle(activity, release, 2);
        assertTrue(release.isVisible());
        // Alpha 1 with CircleFragment removed shows the release screen fully back after the
        // choice.
        assertEquals(1f, release.getView().getAlpha(), 0f);
        assertFalse(fragment(activity, "CircleFragment").isAdded());
        assertEquals("卡丁车俱乐部", ((TextView) release.getView().findViewById(R.id.release_tv_topic)).getText().toString());

        ((EditText) release.getView().findViewById(R.id.release_et_content)).setText("周末赛道日");
        release.getView().findViewById(R.id.text_next).performClick();
        Js.event("momentPostSuccess");

        // Only one post may exist, and it is read after the success event so the fields below are
        // final.
        JsonObject post = BackendServer.data.getAsJsonArray("posts").get(0).getAsJsonObject();
        assertEquals(1, BackendServer.data.getAsJsonArray("posts").size());
        assertEquals("racerVideo", post.get("informationType").getAsString());
        assertEquals("12", post.get("informationGroupIds").getAsString());
        assertEquals("周末赛道日", post.get("brief").getAsString());
        assertEquals("42", post.get("userId").getAsString());
        String videoKey = post.get("videoUrl").getAsString().replaceFirst("http://hiracerapp\\.[^/]+/", "hiracerapp/");
        String coverKey = post.get("videoCover").getAsString().replaceFirst("http://hiracerapp\\.[^/]+/", "hiracerapp/");
        // An equal byte length shows the grid video was uploaded unchanged, without re-encoding.
        assertEquals(video.length(), BackendServer.objects.get(videoKey).length);
        assertTrue(coverKey.startsWith("hiracerapp/ossUserUpload/ImageFile/42/") && BackendServer.objects.containsKey(coverKey));
        assertEquals("320", post.get("imageWidth").getAsString());
    }

    @Test
    public void videoAtTheServersSizeLimitIsReencodedBeforeRelease() throws Exception {
        // The middle value is set to 1 while the file made below is at least 1024*1024 bytes,
        // which puts the video at the limit the test name refers to.
        BackendServer.data.getAsJsonObject("sysParameters").addProperty("sizeLimitForAndroid", "10,1,30");
        File video = VideoDevice.makeVideo(new File(movies, "long.mp4"), true);
        assertTrue(video.length() >= 1024 * 1024);
        VideoDevice.addToMediaStore(video, "video/mp4");
        SmallVideoActivity activity = openFromChooser(rn);

        String released = releasedPath(pickVideo(activity, 1));
        // The released file is a copy under QuaveRio_cache, not the picked one; the path is the
        // failure message.
        assertTrue(released, released.contains("QuaveRio_cache"));
        // ffprobe prints only the codec name of the first video stream, so the output is exactly
        // "h264" when the copy was re-encoded to H.264.
        assertEquals("h264", VideoDevice.run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=codec_name", "-of", "csv=p=0", released));
        // The source video must still exist after the copy is made.
        assertTrue(video.exists());
    }

    @Test
    public void recordedVideoReachesTheReleaseScreen() throws Exception {
        BackendServer.data.getAsJsonObject("sysParameters").addProperty("sizeLimitForAndroid", "20,10,25");
        SmallVideoActivity activity = openFromChooser(rn);
        waitForServer(activity);
        tapTile(activity, 0);
        waitFor(activity, "RecorderFragment");
        Fragment recorderFragment = fragment(activity, "RecorderFragment");
        recorderFragment.getView().findViewById(R.id.recorder_start).performClick();

        MediaRecorder recorder = ReflectionHelpers.getField(recorderFragment, "mediaRecorder");
        ShadowMediaRecorder device = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        // The max duration follows the limits in milliseconds: on an x86 ABI the first value 20
        // gives 20000, otherwise the third value 25 gives 25000.
        assertEquals(Build.CPU_ABI.equalsIgnoreCase("x86") ? 20000 : 25000, device.getMaxDuration());
        File recorded = new File(device.getOutputPath());
        assertTrue(recorded.getName().startsWith(Constants.FILE_START_NAME) && recorded.getName().endsWith(Constants.VIDEO_EXTENSION));
        // The file must exist before the info event below, because the preview opens on that path.
        VideoDevice.makeVideo(recorded, false);
        // Recording ends through the max-duration info event instead of the stop button, covering
        // the automatic stop path.
        device.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        Js.idle();

        waitFor(activity, "PreVideoFragment");
        fragment(activity, "PreVideoFragment").getView().findViewById(R.id.fragment_iv_video_ok).performClick();
        waitFor(activity, "ReleaseFragment");
        assertEquals(recorded.getPath(), releasedPath(fragment(activity, "ReleaseFragment")));
    }

    @Test
    public void recorderLeftWhileRecordingRecordsAgainOnReturn() throws Exception {
        // RecorderActivity is built directly with userID 42, skipping the chooser and the grid.
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecorderActivity.class).putExtra("userID", "42")).setup();
        RecorderActivity activity = controller.get();
        waitFor(activity, "RecorderFragment");
        TextView start = (TextView) fragment(activity, "RecorderFragment").getView().findViewById(R.id.recorder_start);
        start.performClick();
        assertEquals("停止", start.getText().toString());
        // Pausing while recording must stop it. The label goes back to its idle text, so record()
        // below starts a fresh recording instead of stopping the old one.
        controller.pause().resume();
        assertEquals("录制", start.getText().toString());

        File recorded = record(activity);
        waitFor(activity, "PreVideoFragment");
        assertEquals(recorded.getPath(), fragment(activity, "PreVideoFragment").getArguments().getString("videoPath"));
    }

    @Test
    public void deletingThePreviewedVideoLeavesNothingToPost() throws Exception {
        VideoDevice.addToMediaStore(VideoDevice.makeVideo(new File(movies, "race.mp4"), false), "video/mp4");
        SmallVideoActivity activity = openFromChooser(rn);
        Fragment release = pickVideo(activity, 1);
        View preview = release.getView().findViewById(R.id.release_iv_preview);
        preview.performClick();
        waitFor(activity, "VideoPerViewFragment");
        View delete = fragment(activity, "VideoPerViewFragment").getView().findViewById(R.id.img_per_del);
        // When opened from the release screen's preview, the preview shows its delete button.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        Js.idle();
        assertTrue(release.isVisible());
        // After delete the preview is invisible, not gone, and the release screen stays shown.
        assertEquals(View.INVISIBLE, preview.getVisibility());

        release.getView().findViewById(R.id.text_next).performClick();
        // With neither video nor text, posting is refused with a toast.
        assertEquals("必须选择视频或者输入内容", ShadowToast.getTextOfLatestToast());
        ((EditText) release.getView().findViewById(R.id.release_et_content)).setText("只有文字");
        release.getView().findViewById(R.id.text_next).performClick();
        // With text but no circle chosen, posting is refused with a different toast.
        assertEquals("圈子为空", ShadowToast.getTextOfLatestToast());
        // The sleep gives any stray post request time to arrive before the empty list is checked.
        Thread.sleep(300);
        assertEquals(0, BackendServer.data.getAsJsonArray("posts").size());
    }
    private static ActivityController<SmallVideoActivity> buildSmallVideo() {
        // setup runs create, start and resume, so the grid starts loading before the controller is
        // returned.
        return Robolectric.buildActivity(SmallVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmallVideoActivity.class)).setup();
    }

    @Test
    public void recreatedScreenListsTheVideosAgainAndOpensTheRecorder() throws Exception {
        VideoDevice.addToMediaStore(VideoDevice.makeVideo(new File(movies, "race.mp4"), false), "video/mp4");
        ActivityController<SmallVideoActivity> controller = buildSmallVideo();
        // Two tiles are the record tile plus the one video, the same count as after recreation.
        waitForGridOf(controller.get(), 2);
        // After recreate the controller holds a new activity, so the grid and tap below act on the
        // new instance.
        controller.recreate();
        SmallVideoActivity activity = controller.get();
        waitForGridOf(activity, 2);
        tapTile(activity, 0);
        waitFor(activity, "RecorderFragment");
    }

    private static void waitForGridOf(Activity activity, final int tiles) throws Exception {
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_video_prevideo);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == tiles;
            }
        });
    }

    @Test
    public void sizeLimitsWithTooFewValuesKeepTheDefaults() throws Exception {
        // Only two values are given, so the three limits cannot all be filled from the server.
        BackendServer.data.getAsJsonObject("sysParameters").addProperty("sizeLimitForAndroid", "20,10");
        SmallVideoActivity activity = openFromChooser(rn);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((MainApplication) RuntimeEnvironment.getApplication()).getOss() != null;
            }
        });
        // Nothing observable changes when the short string is dropped, so a fixed sleep stands in
        // for a wait condition.
        Thread.sleep(500);
        Js.idle();
        // The defaults 10, 5 and 30 stay in place.
        assertEquals("10,5,30", activity.getX86MIX() + "," + activity.getR7MIN() + "," + activity.getR7MIX());
    }

    @Test
    public void videoThePlayerCannotDecodeIsNotRestarted() throws Exception {
        VideoDevice.addToMediaStore(VideoDevice.makeVideo(new File(movies, "race.mp4"), false), "video/mp4");
        SmallVideoActivity activity = openFromChooser(rn);
        tapTile(activity, 1);
        waitFor(activity, "VideoPerViewFragment");
        // The VideoView is read from the fragment's vv_per_video field to reach the listeners its
        // shadow holds.
        VideoView view = ((VideoPerViewFragment) fragment(activity, "VideoPerViewFragment")).vv_per_video;
        final MediaPlayer.OnCompletionListener completion = shadowOf(view).getOnCompletionListener();
        final int[] restarts = {0};
        // A separate MediaPlayer carries the view's error listener and a counting wrapper around
        // its completion listener. If the error listener returned false, the player would call
        // completion, and the count would show a restart.
        MediaPlayer player = new MediaPlayer();
        player.setOnErrorListener(shadowOf(view).getOnErrorListener());
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                restarts[0]++;
                completion.onCompletion(mp);
            }
        });
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Js.idle();
        assertEquals(0, restarts[0]);
        assertEquals("视频解析错误，请选择其它视频。", ShadowToast.getTextOfLatestToast());
        // After the decode error the app returns to the video selection screen.
        assertTrue(fragment(activity, "SelectVideoFragment").isVisible());
    }

    @Test
    public void encoderProgressLineWithoutATimeCountsAsNoProgress() {
        VideoPerViewFragment preview = new VideoPerViewFragment();
        // getProgress is private and is called by reflection. A line whose time is N/A gives 0
        // rather than failing.
        assertEquals(0L, (long) ReflectionHelpers.callInstanceMethod(preview, "getProgress", ReflectionHelpers.ClassParameter.from(
                String.class, "frame=    0 fps=0.0 q=0.0 size=       0kB time=N/A bitrate=N/A speed=N/A")));
        // A line with time=00:01:05.12 gives 6500, as asserted.
        assertEquals(6500L, (long) ReflectionHelpers.callInstanceMethod(preview, "getProgress", ReflectionHelpers.ClassParameter.from(
                String.class, "frame=   32 fps=0.0 q=-1.0 size=      70kB time=00:01:05.12 bitrate= 298.5kbits/s speed=30.6x")));
    }

    @Test
    public void screenLeftWhileTheGridIsScannedTakesNoResult() throws Exception {
        // Every uncaught exception on any thread is collected. Background work that finishes after
        // the activity is gone would otherwise crash silently on its own thread.
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            // The media authority is served by HeldMediaStore, so the grid's video query blocks
            // until the latch is released.
            Robolectric.setupContentProvider(HeldMediaStore.class, "media");
            VideoDevice.addToMediaStore(VideoDevice.makeVideo(new File(movies, "race.mp4"), false), "video/mp4");
            // The activity goes through its whole lifecycle while the scan is still blocked.
            buildSmallVideo().pause().stop().destroy();
            // Releasing the scan now lets its result arrive after destroy. The sleep and idle give
            // it time to be delivered to the destroyed screen.
            HeldMediaStore.scan.countDown();
            Thread.sleep(500);
            Js.idle();
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** MediaStore whose video query waits until the test lets the scan go on. */
    public static class HeldMediaStore extends VideoDevice.MediaStoreProvider {
        /**
         * Static with a count of 1: once released it stays open, so later queries in the same
         * process never block.
         */
        static final CountDownLatch scan = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                scan.await();
            } catch (InterruptedException e) {
                // query cannot throw a checked exception, so an interrupt is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void chooserAskedForWhileNoActivityIsCurrentShowsNothing() throws Exception {
        // With no current activity set, the chooser call has nowhere to show its dialog.
        Js.host().getCurrentReactContext().setCurrentActivity(null);
        Js.call("RichTextAndLittleVideoManager", "showRichTextAndLittleVideoEnter", "42");
        // The dialog is looked up on the original activity and must not have been added there.
        org.junit.Assert.assertNull(rn.getFragmentManager().findFragmentByTag("ChooseDialogFragment"));
    }

    @Test
    public void releaseScreenOpenedBeforeTheStorageClientPostsWithoutCover() throws Exception {
        SmallVideoActivity activity;
        File recorded;
        synchronized (BackendServer.class) {
            // the backend answers nothing yet: the app's storage token is still being fetched
            activity = openFromChooser(rn);
            tapTile(activity, 0);
            recorded = record(activity);
            waitFor(activity, "PreVideoFragment");
            fragment(activity, "PreVideoFragment").getView().findViewById(R.id.fragment_iv_video_ok).performClick();
            waitFor(activity, "ReleaseFragment");
            // The release screen is reached while getOss is still null, the state this test needs.
            org.junit.Assert.assertNull(((MainApplication) RuntimeEnvironment.getApplication()).getOss());
        }
        // After the lock is released the server answers, and the client and limits are waited for
        // before the circle is chosen.
        waitForServer(activity);
        Fragment release = fragment(activity, "ReleaseFragment");
        chooseCircle(activity, release, 1);
        release.getView().findViewById(R.id.text_next).performClick();
        Js.event("momentPostSuccess");
        JsonObject post = BackendServer.data.getAsJsonArray("posts").get(0).getAsJsonObject();
        // No storage client existed when the release screen opened, so the post carries an empty
        // cover.
        assertEquals("", post.get("videoCover").getAsString());
        String videoKey = post.get("videoUrl").getAsString().replaceFirst("http://hiracerapp\\.[^/]+/", "hiracerapp/");
        // The recorded video is still uploaded whole, matching the file's byte length.
        assertEquals(recorded.length(), BackendServer.objects.get(videoKey).length);
    }

    @Test
    public void postAnsweredWithAnErrorStaysOnTheReleaseScreen() throws Exception {
        VideoDevice.addToMediaStore(VideoDevice.makeVideo(new File(movies, "race.mp4"), false), "video/mp4");
        SmallVideoActivity activity = openFromChooser(rn);
        Fragment release = pickVideo(activity, 1);
        chooseCircle(activity, release, 1);
        // Removing posts from the backend data makes the post request fail, which is the case this
        // test name covers.
        BackendServer.data.remove("posts");
        release.getView().findViewById(R.id.text_next).performClick();
        // The progress popup must appear on the click and close once the failed answer is handled.
        final android.widget.PopupWindow progress = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(progress.isShowing());
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        // No event is emitted to JS and the activity is not finishing, so the user stays on the
        // release screen.
        assertTrue(Js.host().getCurrentReactContext().getEmittedEvents().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void circleListAnsweredWithAnErrorStaysEmpty() throws Exception {
        java.util.List<Throwable> crashes = com.quaverio.circle.ArticlePostTest.catchCrashes();
        try {
            VideoDevice.addToMediaStore(VideoDevice.makeVideo(new File(movies, "race.mp4"), false), "video/mp4");
            SmallVideoActivity activity = openFromChooser(rn);
            Fragment release = pickVideo(activity, 1);
            // Circles are removed only after the release screen is up, so only the circle list
            // request is affected.
            BackendServer.data.remove("circles");
            com.quaverio.circle.ArticlePostTest.waitForCalls(0);
            // Holding BackendServer's lock while the circle screen opens keeps the request pending
            // until the lock is released.
            synchronized (BackendServer.class) {
                release.getView().findViewById(R.id.release_ll_choose_topic).performClick();
                waitFor(activity, "CircleFragment");
                com.quaverio.circle.ArticlePostTest.waitForCalls(1);
            }
            com.quaverio.circle.ArticlePostTest.waitForCalls(0);
            // The sleep and idle let the failed answer be handled before crashes are checked.
            Thread.sleep(200);
            Js.idle();
            assertTrue(crashes.toString(), crashes.isEmpty());
            // The list has no adapter, so an error answer leaves it empty rather than filled.
            org.junit.Assert.assertNull(((PullToRefreshListView) activity.findViewById(R.id.fragment_video_list)).getRefreshableView().getAdapter());
        } finally {
            // The default handler is reset to null here, not to the one in place before the test.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
