/*
 * Records a portrait MP4 from the default camera and microphone. onResume opens the camera and
 * starts the preview, and onPause releases the recorder and then the camera. A single button
 * starts a recording, which makes videoObject non-null and sets the button to stop, and the same
 * button stops it again. Recording also stops by itself once the time limit taken from the
 * activity in onAttach is reached. On stop, the file path goes to the activity, which shows the
 * preview.
 */
package com.quaverio.newcircle.video.view;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.orhanobut.logger.Logger;
import com.quaverio.R;
import com.quaverio.circle.video.Constants;
import com.quaverio.circle.video.IVideoRecorder;
import com.quaverio.circle.video.VideoObject;
import com.quaverio.newcircle.video.SmallVideoActivity;
import com.quaverio.utils.ToastUtils;

import java.io.File;

/**
 * 用相机和麦克风录制小视频，到服务器给的时长自动停止，录好的文件交给预览页面
 */
public class RecorderFragment extends Fragment implements IVideoRecorder, SurfaceHolder.Callback {

    private Camera camera;
    private MediaRecorder mediaRecorder;
    private SurfaceHolder holder;
    private Button recorder_start;
    private VideoObject videoObject;
    /**
     * Chosen in onAttach. It stays 0 if the activity is not a SmallVideoActivity, and
     * setMaxDuration treats 0 as no limit.
     */
    private int maxSeconds;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            SmallVideoActivity smallVideoActivity = (SmallVideoActivity) activity;
            // x86 devices get one limit and all other CPU ABIs get the other.
            maxSeconds = Build.CPU_ABI.equalsIgnoreCase("x86") ? smallVideoActivity.getX86MIX() : smallVideoActivity.getR7MIX();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recorder_fragment, container, false);
        holder = ((SurfaceView) view.findViewById(R.id.recorder_surface)).getHolder();
        holder.addCallback(this);
        view.findViewById(R.id.recorder_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        recorder_start = (Button) view.findViewById(R.id.recorder_start);
        recorder_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null videoObject means no recording is running.
                if (videoObject == null) {
                    // The label changes only if recording really started.
                    if (startRecord() != null) {
                        recorder_start.setText("停止");
                    }
                } else {
                    stopRecord();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Opened on every resume and released on every pause. If opening fails, camera stays
            // null and startRecord returns null.
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            // If the surface is not ready yet, surfaceCreated starts the preview again once it is.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.e(e.toString());
            ToastUtils.showToast(getActivity(), "无法打开相机");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The recorder is released first, because releaseRecorder gives the camera lock back
        // before the camera is released below.
        releaseRecorder();
        // Any recording in progress is dropped, and the button starts a new one after resume.
        videoObject = null;
        recorder_start.setText("录制");
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public VideoObject startRecord() {
        if (camera == null) {
            return null;
        }
        // Saved under the public DCIM directory with a timestamp in the name, so each recording
        // gets a new file.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Constants.FILE_START_NAME + System.currentTimeMillis() + Constants.VIDEO_EXTENSION);
        file.getParentFile().mkdirs();
        try {
            // The camera must be unlocked before MediaRecorder can take it over.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            // The order follows MediaRecorder's rules: sources first, then the output format, then
            // encoders, size and the rest, and all of it before prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoSize(640, 480);
            // 1024 × 1024 = 1048576 bits per second.
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            // Matches the 90 degree preview rotation, so players show the video upright.
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setOutputFile(file.getPath());
            mediaRecorder.setPreviewDisplay(holder.getSurface());
            // For example, 15 seconds gives 15000 ms. When that time is reached, the listener
            // below stops the recording.
            mediaRecorder.setMaxDuration(maxSeconds * 1000);
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecord();
                    }
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
            videoObject = new VideoObject(file.getPath());
        } catch (Exception e) {
            Logger.e(e.toString());
            releaseRecorder();
            ToastUtils.showToast(getActivity(), "录制失败");
        }
        return videoObject;
    }

    @Override
    public void stopRecord() {
        // Does nothing when no recorder exists, such as after an earlier stop or a failed start.
        if (mediaRecorder == null) {
            return;
        }
        try {
            // stop can throw, for instance when almost nothing was recorded. The error is logged
            // and the recorder is still released.
            mediaRecorder.stop();
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        releaseRecorder();
        // The recording is handed on only if the activity implements that interface. The fragment
        // is passed along with the path.
        if (getActivity() instanceof SelectVideoFragment.selsctVideoState) {
            ((SelectVideoFragment.selsctVideoState) getActivity()).toOldPreVideoFragment(videoObject.getVideoPath(), this);
        }
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
            // Locks the camera again so this process can keep using it for the preview or release
            // it.
            camera.lock();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Restarts the preview on the new surface when the camera was opened before the surface
        // existed.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
