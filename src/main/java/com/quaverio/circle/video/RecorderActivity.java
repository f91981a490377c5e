package com.quaverio.circle.video;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.orhanobut.logger.Logger;
import com.quaverio.R;
import com.quaverio.circle.BaseCircleActivity;
import com.quaverio.utils.ToastUtils;

import java.io.File;

/**
 * 用相机和麦克风录制小视频，录好后带着视频文件进入预览发布页面
 */
public class RecorderActivity extends BaseCircleActivity implements IVideoRecorder, SurfaceHolder.Callback {

    private Camera camera;
    private MediaRecorder mediaRecorder;
    private SurfaceHolder holder;
    private Button recorder_start;
    private VideoObject videoObject;
    private String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder_fragment);
        userID = getIntent().getStringExtra("userID");
        holder = ((SurfaceView) findViewById(R.id.recorder_surface)).getHolder();
        holder.addCallback(this);
        findViewById(R.id.recorder_back).setOnClickListener(this);
        recorder_start = (Button) findViewById(R.id.recorder_start);
        recorder_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.recorder_back:
                finish();
                break;
            case R.id.recorder_start:
                if (videoObject == null) {
                    if (startRecord() != null) {
                        recorder_start.setText("停止");
                    }
                } else {
                    stopRecord();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.e(e.toString());
            ToastUtils.showToast(this, "无法打开相机");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseRecorder();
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
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Constants.FILE_START_NAME + System.currentTimeMillis() + Constants.VIDEO_EXTENSION);
        file.getParentFile().mkdirs();
        try {
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoSize(640, 480);
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setOutputFile(file.getPath());
            mediaRecorder.setPreviewDisplay(holder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
            videoObject = new VideoObject(file.getPath());
        } catch (Exception e) {
            Logger.e(e.toString());
            releaseRecorder();
            ToastUtils.showToast(this, "录制失败");
        }
        return videoObject;
    }

    @Override
    public void stopRecord() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        releaseRecorder();
        startActivity(new Intent(this, VideoPreviewAndRelease.class)
                .putExtra("recordPath", videoObject.getVideoPath())
                .putExtra("userID", userID));
        finish();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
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
