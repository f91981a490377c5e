/*
 * Tests the native video player from two entry points: the RNVideoPlayer dialog fragment, opened
 * by a showVideo request to NativeVideoPlayerManager, and RNActivityVideoPlay, which plays a path
 * passed in its start intent. Each test starts from the fresh screen that setUp stores. It then
 * reads state through Robolectric's VideoView, MediaPlayer and Toast shadows. The happy path
 * checks that the cover and progress bar stay up until playback is prepared, and that a tap closes
 * the dialog. Other tests cover empty or null paths, a player error, and a request made while no
 * activity is current.
 */
package com.quaverio.circle.video.videoforrn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.quaverio.Js;
import com.quaverio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerManagerTest {
    /**
     * Local file path that every video test hands over and then expects to find on the VideoView's
     * shadow.
     */
    private static final String VIDEO = "/sdcard/DCIM/Camera/race.mp4";
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        screen = Js.start();
    }

    /**
     * Looks the player up by the fragment tag it is shown under, so it returns null once the
     * fragment has been removed or was never added; several assertNull checks rely on that.
     */
    private RNVideoPlayer shownPlayer() {
        return (RNVideoPlayer) screen.getFragmentManager().findFragmentByTag("ChooseDialogFragment");
    }

    @Test
    public void coverShowsUntilPreparedAndTapCloses() throws Exception {
        Js.call("NativeVideoPlayerManager", "showVideo", VIDEO, "file:///sdcard/DCIM/Camera/race.jpg");
        Dialog dialog = shownPlayer().getDialog();
        assertTrue(dialog.isShowing());
        VideoView video = (VideoView) dialog.findViewById(R.id.rn_video_view);
        assertEquals(VIDEO, shadowOf(video).getVideoPath());
        // START means playback was asked for right away, before any prepared callback.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Cover image and progress bar both stay visible until the video is prepared.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.image_view).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pb_bar).getVisibility());

        // Once the video is prepared, both views are hidden.
        Js.playVideo(video);
        assertEquals(View.GONE, dialog.findViewById(R.id.image_view).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.pb_bar).getVisibility());

        // The container's click both closes the dialog and removes the fragment; the removal is a
        // fragment transaction that runs later, hence the idle step before the null check.
        dialog.findViewById(R.id.ll_rn_video_view).performClick();
        Js.idle();
        assertFalse(dialog.isShowing());
        assertNull(shownPlayer());
    }

    @Test
    public void emptyPathToastsAndOpensNoDialog() throws Exception {
        // An empty path is rejected before any fragment is added, so only a toast results.
        Js.call("NativeVideoPlayerManager", "showVideo", "", "file:///sdcard/DCIM/Camera/race.jpg");
        assertEquals("播放错误，路径为空", ShadowToast.getTextOfLatestToast());
        assertNull(shownPlayer());
    }

    @Test
    public void playerErrorReleasesAndClosesOnlyTheDialog() throws Exception {
        // An empty cover URL is passed here; the error path does not depend on it.
        Js.call("NativeVideoPlayerManager", "showVideo", VIDEO, "");
        Dialog dialog = shownPlayer().getDialog();
        MediaPlayer player = Js.playVideo((VideoView) dialog.findViewById(R.id.rn_video_view));
        // Fires the player's error listener with an unknown-error code and an unsupported extra,
        // as a decoder failure would.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        Js.idle();

        assertEquals("视频解析错误，请选择其它视频。", ShadowToast.getTextOfLatestToast());
        // END is the shadow's state after release(), so the error handler frees the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(dialog.isShowing());
        assertNull(shownPlayer());
        // Only the dialog goes away; the hosting activity keeps running.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void activityPlaysTheVideoPathExtra() throws Exception {
        Intent intent = new Intent(screen, RNActivityVideoPlay.class).putExtra("VideoPath", VIDEO);
        RNActivityVideoPlay activity = Robolectric.buildActivity(RNActivityVideoPlay.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.rn_video_view_));
        assertEquals(VIDEO, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The activity registers itself as the prepared listener, so it must implement
        // MediaPlayer.OnPreparedListener.
        assertEquals(activity, video.getOnPreparedListener());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_img_view).getVisibility());
    }

    @Test
    public void playerWithANullPathToastsAndStartsNoVideo() throws Exception {
        // The fragment is shown directly rather than through the module, which lets a null path
        // reach it.
        RNVideoPlayer.newInstance(null, "").show(screen.getFragmentManager(), "ChooseDialogFragment");
        Js.idle();
        assertEquals("路径为空", ShadowToast.getTextOfLatestToast());
        // The fragment stays attached but never builds a view, so no VideoView is ever started.
        assertNull(shownPlayer().getView());
    }

    @Test
    public void videoAskedForWhileNoActivityIsCurrentShowsNothing() throws Exception {
        // Clearing the current activity leaves the module no screen to attach the fragment to.
        Js.host().getCurrentReactContext().setCurrentActivity(null);
        Js.call("NativeVideoPlayerManager", "showVideo", VIDEO, "");
        assertNull(shownPlayer());
    }
}
