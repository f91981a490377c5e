/*
 * Declares recording start, which returns a VideoObject, and stop operations for implementers.
 */
package com.quaverio.circle.video;

public interface IVideoRecorder {

    /**
     * 开始录制的方法
     * @return VideoObject
     */
    public VideoObject startRecord();

    /**
     * 结束录制的方法
     */
    public void stopRecord();
}
