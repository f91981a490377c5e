package com.quaverio.newcircle.video;

import com.quaverio.newcircle.video.bean.VideoInfo;

import java.util.List;

/**
 * Holds the callback that receives the list of scanned local videos.
 */
public class ScannerAnsyTask {

    /**
     * 扫描到的本地视频
     */
    public interface OnScannerVideoResultListener {
        void onResult(List<VideoInfo> data);
    }
}
