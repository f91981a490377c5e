package com.quaverio.newcircle.video;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.quaverio.Js;
import com.quaverio.MainApplication;
import com.quaverio.R;
import com.quaverio.circle.video.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoDevice.ShadowRetriever.class)
public class SmallVideoActivityTest {
    private File movies;

    @Before
    public void setUp() throws Exception {
        Js.start();
        ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).get()
                .execSQL("INSERT INTO catalystLocalStorage VALUES ('userId', '42')");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK);
        VideoDevice.setUp();
        movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
    }

    /** JS opens the chooser and the user takes its video branch. */
    static SmallVideoActivity openFromChooser() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmallVideoActivity.class).putExtra("groupIdAndName", "");
        return Robolectric.buildActivity(SmallVideoActivity.class, intent).setup().get();
    }

    static Fragment fragment(Activity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    static void waitFor(final Activity activity, final String tag) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = fragment(activity, tag);
                return fragment != null && fragment.isVisible();
            }
        });
    }

    /** Taps the grid's tile (0: record, then the videos). */
    static void tapTile(SmallVideoActivity activity, final int position) throws Exception {
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_video_prevideo);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(position) != null;
            }
        });
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Js.idle();
    }

    /** The release screen, once the OSS client is ready (the user takes longer than the token request). */
    static Fragment pickVideo(SmallVideoActivity activity, int position) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((MainApplication) RuntimeEnvironment.getApplication()).getOss() != null;
            }
        });
        tapTile(activity, position);
        waitFor(activity, "VideoPerViewFragment");
        fragment(activity, "VideoPerViewFragment").getView().findViewById(R.id.but_per_ok).performClick();
        waitFor(activity, "ReleaseFragment");
        return fragment(activity, "ReleaseFragment");
    }

    static String releasedPath(Fragment release) {
        return release.getArguments().getString("videoPath");
    }

    static void waitForObject(final String prefix) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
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
        VideoDevice.addToMediaStore(VideoDevice.makeVideo(new File(movies, "race.3gp"), false), "video/3gpp");
        SmallVideoActivity activity = openFromChooser();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_video_prevideo);

        Fragment release = pickVideo(activity, 1);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(video.getPath(), releasedPath(release));
        waitForObject("hiracerapp/ossUserUpload/ImageFile/42/");

        release.getView().findViewById(R.id.release_ll_choose_topic).performClick();
        waitFor(activity, "CircleFragment");
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.fragment_video_list)).getRefreshableView();
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 1;
            }
        });
        list.performItemClick(null, 2, 0);
        Js.idle();
        assertTrue(release.isVisible());
        assertFalse(fragment(activity, "CircleFragment").isAdded());
        assertEquals("卡丁车俱乐部", ((TextView) release.getView().findViewById(R.id.release_tv_topic)).getText().toString());

        ((EditText) release.getView().findViewById(R.id.release_et_content)).setText("周末赛道日");
        release.getView().findViewById(R.id.text_next).performClick();
        Js.event("momentPostSuccess");

        JsonObject post = BackendServer.data.getAsJsonArray("posts").get(0).getAsJsonObject();
        assertEquals(1, BackendServer.data.getAsJsonArray("posts").size());
        assertEquals("racerVideo", post.get("informationType").getAsString());
        assertEquals("12", post.get("informationGroupIds").getAsString());
        assertEquals("周末赛道日", post.get("brief").getAsString());
        assertEquals("42", post.get("userId").getAsString());
        String videoKey = post.get("videoUrl").getAsString().replaceFirst("http://hiracerapp\\.[^/]+/", "hiracerapp/");
        String coverKey = post.get("videoCover").getAsString().replaceFirst("http://hiracerapp\\.[^/]+/", "hiracerapp/");
        assertEquals(video.length(), BackendServer.objects.get(videoKey).length);
        assertTrue(coverKey.startsWith("hiracerapp/ossUserUpload/ImageFile/42/") && BackendServer.objects.containsKey(coverKey));
        assertEquals("320", post.get("imageWidth").getAsString());
    }
}
