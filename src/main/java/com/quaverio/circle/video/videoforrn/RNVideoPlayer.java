/*
 * A full-screen dialog fragment that plays a video and shows a cover image until the player is
 * ready. newInstance puts the video and cover paths into the arguments bundle. onCreateView reads
 * them back, leaves with a toast when the video path is empty, and otherwise inflates the layout,
 * starts playback and wires the listeners. The prepared listener hides the spinner and cover; the
 * error listener shows a toast, releases the player and dismisses. A tap on the video or its
 * container also dismisses. onStart sizes the dialog window to the screen.
 */
package com.quaverio.circle.video.videoforrn;

import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quaverio.R;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;

/**
 * Describe: 用来显示视频播放的DialogFrgment
 */
public class RNVideoPlayer extends DialogFragment implements View.OnClickListener {
    private VideoView video;
    private ProgressBar pb_bar;
    private String videoPath;
    private String coverPath;
    private SimpleDraweeView draweeView;
    private LinearLayout ll_rn_video_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, and that only
        // happens after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 删除标题
        Logger.e("onCreateView");
        // These keys are the ones newInstance writes, so the two must change together.
        videoPath = getArguments().getString("videoPath");
        coverPath = getArguments().getString("coverPath");
        // onBackPressed does not return from this method, so it returns here: no view, and the empty
        // path never reaches the video view.
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast(getActivity(), "路径为空");
            getActivity().onBackPressed();
            return null;
        }
        View view = inflater.inflate(R.layout.rn_video_player, container, false);
        video = (VideoView) view.findViewById(R.id.rn_video_view);
        pb_bar = (ProgressBar) view.findViewById(R.id.pb_bar);
        draweeView = (SimpleDraweeView) view.findViewById(R.id.image_view);
        // The cover is optional: with a null or empty coverPath the drawee keeps what the layout
        // gives it.
        if (!TextUtils.isEmpty(coverPath)) {
            Logger.e("" + coverPath);
            draweeView.setImageURI(coverPath);
        }
        ll_rn_video_view = (LinearLayout) view.findViewById(R.id.ll_rn_video_view);
        ll_rn_video_view.setOnClickListener(this);
        video.setVideoPath(videoPath);
        // VideoView prepares the player asynchronously, so the listeners set below are in place
        // before its callbacks arrive on this thread.
        video.start();
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                Logger.e("视频解析错误，请选择其它视频");
                ToastUtils.showToast(getActivity(), "视频解析错误，请选择其它视频。");
                try {
                    // The release is wrapped so that a throwing release still reaches dismiss.
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not go on to the completion callback.
                return true;
            }
        });
        video.setOnClickListener(this);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Logger.e("onPrepared");
                // The spinner and cover stay visible from view creation until this point, covering
                // the time the player spends preparing.
                pb_bar.setVisibility(View.GONE);
                draweeView.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * The paths travel in the arguments bundle rather than through fields, so they survive when
     * the system recreates the fragment.
     */
    public static RNVideoPlayer newInstance(String videoPath, String coverPath) {

        Bundle args = new Bundle();
        args.putString("videoPath", videoPath);
        args.putString("coverPath", coverPath);
        RNVideoPlayer fragment = new RNVideoPlayer();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // Both ids dismiss the dialog, so a tap on either the video or its surrounding container
        // closes the player.
        switch (view.getId()) {
            case R.id.rn_video_view:
                dismiss();
                break;
            case R.id.ll_rn_video_view:
                Logger.e("ll_rn_video_view");
                dismiss();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 设置宽高为屏幕宽高，背景为黑色
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setBackgroundDrawableResource(R.color.black);
        getDialog().getWindow().setLayout(widthPixels, heightPixels);

    }
}
