/*
 * One recording's output file path, fixed when it is created.
 */
package com.quaverio.circle.video;

/**
 * 一次录制：录制出的视频文件
 */
public class VideoObject {
    private String videoPath;

    public VideoObject(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
