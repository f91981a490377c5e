package com.quaverio.circle.video;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.orhanobut.logger.Logger;
import com.quaverio.R;
import com.quaverio.circle.BaseCircleActivity;

import java.io.File;

/**
 * 录制小视频：录好后带着视频文件进入预览发布页面
 */
public class RecorderActivity extends BaseCircleActivity implements IVideoRecorder {

    private SurfaceHolder holder;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private VideoObject videoObject;
    private Button record;
    private String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        userID = getIntent().getStringExtra("userID");
        holder = ((SurfaceView) findViewById(R.id.recorder_surface)).getHolder();
        record = (Button) findViewById(R.id.recorder_btn_record);
        record.setOnClickListener(this);
        findViewById(R.id.recorder_tv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.recorder_btn_record:
                if (mediaRecorder == null) {
                    if (startRecord() != null) {
                        record.setText("完成");
                    }
                } else {
                    stopRecord();
                }
                break;
            case R.id.recorder_tv_back:
                finish();
                break;
        }
    }

    @Override
    public VideoObject startRecord() {
        File file = new File(getExternalFilesDir(null), Constants.FILE_START_NAME + System.currentTimeMillis() + Constants.VIDEO_EXTENSION);
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setOutputFile(file.getPath());
            mediaRecorder.setPreviewDisplay(holder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Logger.e(e.toString());
            release();
            return null;
        }
        videoObject = new VideoObject(file.getPath());
        return videoObject;
    }

    @Override
    public void stopRecord() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Logger.e(e.toString());
        }
        release();
        startActivity(new Intent(this, VideoPreviewAndRelease.class)
                .putExtra("recordPath", videoObject.getVideoPath())
                .putExtra("userID", userID));
        finish();
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        release();
    }
}
