/*
 * Shows a recorded video looping with three controls: back, accept and re-record. newInstance
 * packs the path and a caller name into the arguments, and onCreateView reads them before building
 * the view and starting playback. Each button hands control to the host activity through
 * SelectVideoFragment.selsctVideoState and does nothing if the activity does not implement it;
 * accept and re-record stop playback first.
 */
package com.quaverio.circle.video.fragment;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.quaverio.R;
import com.quaverio.newcircle.video.view.SelectVideoFragment;
import com.orhanobut.logger.Logger;

public class PreVideoFragment extends Fragment implements View.OnClickListener  {
    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static String ARGUMENT = "videoPath" ;
    private static String CLASSNAME= "className" ;
    private String videoPath ;
    private String className ;
    private ImageView fragment_iv_video_back;
    private ImageView fragment_iv_video_ok;
    private ImageView fragment_iv_video_reset;
    private VideoView video;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            videoPath = arguments.getString(ARGUMENT) ;
            className = arguments.getString(CLASSNAME) ;
        }
        View pre_video_layout = inflater.inflate(R.layout.pre_video_layout, container, false);
        fragment_iv_video_back = (ImageView) pre_video_layout.findViewById(R.id.fragment_iv_video_back);
        fragment_iv_video_back.setOnClickListener(this);
        fragment_iv_video_ok = (ImageView) pre_video_layout.findViewById(R.id.fragment_iv_video_ok);
        fragment_iv_video_ok.setOnClickListener(this);
        fragment_iv_video_reset = (ImageView) pre_video_layout.findViewById(R.id.fragment_iv_video_reset);
        fragment_iv_video_reset.setOnClickListener(this);
        video = (VideoView) pre_video_layout.findViewById(R.id.rl_pre_video_view);
        // A null or empty path leaves the VideoView idle and its listeners unset.
        if (videoPath!=null&&!videoPath.isEmpty()){
            video.setVideoPath(videoPath);
            // VideoView remembers a start requested before preparation and begins playing once
            // prepared; onPrepared then also turns on looping.
            video.start();
            // 准备好的监听
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start() ;
                    mp.setLooping(true);
                }
            });
            // 播放完毕监听
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reloads the same path and plays again when playback completes, a second
                    // looping route besides setLooping.
                    video.setVideoPath(videoPath);
                    video.start();
                }
            });
            video.requestFocus();
        }
        return pre_video_layout;
    }



    /**
     * setArguments keeps the path and name across fragment recreation, which constructor
     * parameters would not.
     */
    public static PreVideoFragment newInstance(String VideoPath , String clasName) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT, VideoPath);
        args.putString(CLASSNAME, clasName);
        PreVideoFragment fragment = new PreVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_iv_video_back:
                // Back hands off without stopping playback, unlike accept and re-record.
                if (this.getActivity()instanceof SelectVideoFragment.selsctVideoState){
                    ((SelectVideoFragment.selsctVideoState)getActivity()).toSelectVideoFragment(this , "" , "" , "" , "");
                }
                break;
            case R.id.fragment_iv_video_ok:
                try {
                    // Playback stops before the host swaps fragments; any exception here or in the
                    // hand-off is logged and the click otherwise has no effect.
                    video.stopPlayback();
                    if (this.getActivity()instanceof SelectVideoFragment.selsctVideoState){
                        ((SelectVideoFragment.selsctVideoState)getActivity()).toReleaseFragment( videoPath, this);
                    }
                }catch (Exception e){
                    Logger.e(e.toString()) ;
                }
                break;
            case R.id.fragment_iv_video_reset:
                try {
                    // Same order as accept: stop playback, then ask the host to return to
                    // recording.
                    video.stopPlayback();
                    if (this.getActivity()instanceof SelectVideoFragment.selsctVideoState){
                        ((SelectVideoFragment.selsctVideoState)getActivity()).toRecorderFragment( this);
                    }
                }catch (Exception e){
                    Logger.e(e.toString()) ;
                }
                break;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
