/*
 * Plays one video full-screen from the path in the "VideoPath" intent extra. A Glide-loaded
 * drawable sits in an image view, which is hidden right after playback is requested. The activity
 * registers itself as the VideoView's prepared and completion listener; only the prepared callback
 * does anything, and it only logs.
 */
package com.quaverio.circle.video.videoforrn;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.quaverio.R;
import com.orhanobut.logger.Logger;

public class RNActivityVideoPlay extends AppCompatActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private String videoPath;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getIntent().getStringExtra("VideoPath");

        setContentView(R.layout.activity_rnvideo_play);
        imageView = (ImageView) findViewById(R.id.iv_img_view);
        Glide.with(this).load(R.drawable.ic_quaverio).into(imageView);
        VideoView videoView = (VideoView) findViewById(R.id.rn_video_view_);
        Logger.e(videoPath);
        // The string goes through Uri.parse and back to a string before reaching the VideoView as
        // a path.
        videoView.setVideoPath(Uri.parse(videoPath).toString());
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        // VideoView only records the request here and begins playing once the player has finished
        // preparing, so calling start before onPrepared is allowed.
        videoView.start();
        // The placeholder is hidden as soon as playback is requested, not when the player reports
        // it is prepared.
        imageView.setVisibility(View.GONE);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.e("已经准备好播放");
    }
}
