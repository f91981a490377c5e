/*
 * Previews one chosen video in a looping VideoView and, when the user confirms, hands a path on to
 * the host's release screen. If FFmpeg is usable and the file is at least r7MIN MB, video2FFmpeg
 * first re-encodes it to a new MP4 in DCIM, and getProgress turns FFmpeg's output lines into
 * values for the host's progress dialog. On success the output path is handed on instead of the
 * original. onAttach reads r7MIN and onCreate sets useFFmpeg before onCreateView builds the
 * buttons that rely on both. Arguments come from newInstance under the keys "path" and "long".
 */
package com.quaverio.newcircle.video.view;

import android.app.Activity;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.quaverio.R;
import com.quaverio.newcircle.video.SmallVideoActivity;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPerViewFragment extends Fragment {

    private String videoPath;
    /**
     * Set from the CPU ABI in onCreate and cleared by either failure path in initFFmpeg; the
     * confirm button reads it on each tap.
     */
    boolean useFFmpeg;
    public VideoView vv_per_video;
    /**
     * Looked up by fragment tag only when the delete image is tapped.
     */
    private OnVideoDeleteClickListener mOnVideoDeleteClickListener;
    /**
     * The "long" argument: the value 1 switches the screen to delete mode, and the same argument
     * is used as the progress dialog's maximum.
     */
    private long videoLength;
    public  FFmpeg ffmpeg;
    private long startTime;
    private long endTime;
    /**
     * Size threshold in MB taken from SmallVideoActivity. If the host is another activity it stays
     * 0, and then every file counts as large enough to transcode when FFmpeg is in use.
     */
    private int r7MIN;
    /**
     * Captures the hours:minutes:seconds part of FFmpeg's "time=" field; the fraction after the
     * seconds' dot is outside the group.
     */
    Pattern pattern = Pattern.compile("time=(\\d+:\\d+:\\d+)");

    /**
     * Implemented by the fragment tagged "ReleaseFragment", which this preview notifies when its
     * video is deleted.
     */
    public interface OnVideoDeleteClickListener {
        void onVideoDelete();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // useFFmpeg true means a non-x86 ABI with the FFmpeg binary loaded. On x86, ffmpeg stays
        // null and files are always passed through unchanged.
        if (Build.CPU_ABI.equalsIgnoreCase("x86")){
            //x86的cpu,通过一个变量来判断是否是x86的cpu
            useFFmpeg=false;
        }else{
            useFFmpeg=true;
            initFFmpeg();
        }

    }

    private void initFFmpeg() {
        // FFmpeg.getInstance is given the activity, so initFFmpeg has to run while the fragment is
        // attached, as it does from onCreate.
        ffmpeg=FFmpeg.getInstance(getActivity());
        try {
            // A load failure shows a toast and clears useFFmpeg, so files are then passed through
            // unchanged as on x86.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler(){
                @Override
                public void onFailure() {
                    useFFmpeg = false;
                    ToastUtils.showToast(getActivity(),"FFmpeg初始化失败");
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                }
            });
        } catch (Exception e) {
            useFFmpeg = false;
            e.printStackTrace();
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, videoPath stays null and videoLength stays 0, so no video plays and
        // delete mode stays off.
        Bundle passData = getArguments();
        if (passData != null) {
            videoPath = passData.getString("path");
            videoLength = passData.getLong("long");
        }
        View view = inflater.inflate(R.layout.per_video_fragment, container, false);
        LinearLayout mLlBottomBar = (LinearLayout) view.findViewById(R.id.ll_bottom_bar);
        ImageView img_per_del = (ImageView) view.findViewById(R.id.img_per_del);
        // Delete mode: the bottom bar is hidden and the delete image is shown instead.
        if (videoLength == 1) {
            mLlBottomBar.setVisibility(View.GONE);
            img_per_del.setVisibility(View.VISIBLE);
            img_per_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Pops this preview first, then finds the release fragment by its tag and
                    // tells it the video was deleted.
                    getActivity().getFragmentManager().popBackStack();
                    mOnVideoDeleteClickListener = (OnVideoDeleteClickListener) getFragmentManager().findFragmentByTag("ReleaseFragment");
                    mOnVideoDeleteClickListener.onVideoDelete();

                }
            });
        }


        view.findViewById(R.id.img_per_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().popBackStack();
            }
        });
        //选择
        view.findViewById(R.id.but_per_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //点击确定之前停留
                vv_per_video.pause();
                File file = new File(videoPath);
                Logger.e("选择视频大小：" + file.length());
                if (useFFmpeg) {
                    // r7MIN is in MB: with r7MIN 10 the threshold is 10 * 1024 * 1024 = 10,485,760
                    // bytes, so a 12 MB file is transcoded and an 8 MB file is passed on
                    // unchanged.
                    if (file.length() >= r7MIN * 1024 * 1024) {
                        //先把这个视频转码
                        final String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/QuaveRio_cache" + SystemClock.currentThreadTimeMillis() + ".mp4";
                        if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                            // Opens the host's progress dialog and sets its maximum to the "long"
                            // argument cast to int; a failure here is only logged, and the
                            // transcode still starts.
                            try {
                                ((SelectVideoFragment.selsctVideoState) getActivity()).onShowDialog(0);
                                ((SelectVideoFragment.selsctVideoState) getActivity()).onDialogMax((int) getArguments().getLong("long"));

                            } catch (Exception e) {
                                Logger.e(e.toString());
                            }
                        }
                        // Stops any earlier FFmpeg run before starting this one; video2FFmpeg does
                        // the same again just before execute.
                        ffmpeg.killRunningProcesses();
                        video2FFmpeg(videoPath, outputPath);

                    } else {
                        if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                            // Playback stops before the host moves to the release screen with the
                            // original path.
                            vv_per_video.stopPlayback();
                            ((SelectVideoFragment.selsctVideoState) getActivity()).toReleaseFragment(videoPath, VideoPerViewFragment.this);
                        }
                    }
                } else {
                    vv_per_video.stopPlayback();
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).toReleaseFragment(videoPath, VideoPerViewFragment.this);

                    }
                }

            }
        });
        vv_per_video = (VideoView) view.findViewById(R.id.vv_per_video);
        // With a path, the video starts at once; onPrepared starts it again and turns on looping.
        if (videoPath != null && videoPath != "") {
            vv_per_video.setVideoPath(videoPath);
            vv_per_video.start();
            vv_per_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    mp.setLooping(true);

                }
            });
            vv_per_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // If playback completes, the path is set again and playback restarts.
                    vv_per_video.setVideoPath(videoPath);
                    vv_per_video.start();
                }
            });
            vv_per_video.requestFocus();
        }
        // Set even when there is no path. A file the player cannot read shows a toast, releases
        // the player and closes this preview.
        vv_per_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtils.showToast(getActivity(), "视频解析错误，请选择其它视频。");
                try {
                    mp.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getActivity().getFragmentManager().popBackStack();
                // Returning true tells MediaPlayer the error was handled, so the completion
                // listener does not restart the failing video.
                return true;
            }
        });


        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            r7MIN = ((SmallVideoActivity) activity).getR7MIN();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The keys written here are the ones onCreateView reads back.
     */
    public static VideoPerViewFragment newInstance(String videopath, long videolong) {
        Bundle bundle = new Bundle();
        bundle.putString("path", videopath);
        bundle.putLong("long", videolong);


        VideoPerViewFragment fragment = new VideoPerViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Re-encodes the input to H.264 at constant quality 30 with the veryfast preset at 15 frames
     * per second, using 4 threads and overwriting any existing output (-y). Each option goes into
     * the list as its own element, so a path containing spaces stays a single argument.
     */
    private void video2FFmpeg(String vodeoPath, String outputPath) {
        String cmd = "-threads 4 -y -i " + vodeoPath + " -vcodec libx264 -crf 30 -preset veryfast -r 15 " + outputPath;
        String[] commands = cmd.split(" ");
        List<String> command = new ArrayList<String>();
        command.add("-threads");
        command.add(4 + "");
        command.add("-y");
        command.add("-i");
        command.add(vodeoPath);
        command.add("-vcodec");
        command.add("libx264");
        command.add("-crf");
        command.add("30");
        command.add("-preset");
        command.add("veryfast");
        command.add("-r");
        command.add("15");
        command.add(outputPath);

        String[] stockArr = new String[command.size()];
        String[] cmds = command.toArray(stockArr);


        try {

            ffmpeg.killRunningProcesses();
            ffmpeg.execute(cmds, new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    Logger.e("成功压缩");
                    endTime = System.currentTimeMillis();
                    Log.e("程序运行时间", "：" + (endTime - startTime) / 1000 + "秒");
                    vv_per_video.stopPlayback();
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).onDismissDialog();
                    }
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).toReleaseFragment(outputPath, VideoPerViewFragment.this);
                    }
                }

                @Override
                public void onProgress(String message) {
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).onProgressDialog((int) getProgress(message));
                    }
                }


                @Override
                public void onFailure(String message) {
                    Log.e("message信息", "：" + message);
                    ToastUtils.showToast(getActivity(), "该视频不能解析，请选择其它视频");
                    if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
                        ((SelectVideoFragment.selsctVideoState) getActivity()).onDismissDialog();
                    }
                }

                @Override
                public void onStart() {
                    startTime = System.currentTimeMillis();
                }

                @Override
                public void onFinish() {
                    Log.e("FFmpeg-onFinish", "onFinish");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            e.printStackTrace();
        }
    }


    /**
     * Only lines containing "speed" are parsed. The regex stops at '.', so "time=00:01:05.12"
     * yields "00:01:05", which is 65 s and becomes a progress of 6500. Other lines, and lines
     * without such a time (e.g. "time=N/A"), return 0.
     */
    private long getProgress(String text) {
        long progress = 0;
        if (text.contains("speed")) {
            Matcher m = pattern.matcher(text);
            if (!m.find()) {
                return progress;
            }
            String g1 = m.group(1);
            String arrays[] = g1.split(":");
            // Hours and minutes become seconds before scaling by 100: 01:02:05 gives 3600 + 120 +
            // 5 = 3725, then 372500.
            progress = TimeUnit.HOURS.toSeconds(Long.parseLong(arrays[0])) + TimeUnit.MINUTES.toSeconds(Long.parseLong(arrays[1])) + Long.parseLong(arrays[2]);
            progress *= 100;
        }
        return progress;
    }
}
