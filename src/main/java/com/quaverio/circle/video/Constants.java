/*
 * Holds shared constants for video files: the .mp4 extension, the VID_ file name prefix, and
 * paired high, medium and low resolution levels and sizes.
 */
package com.quaverio.circle.video;

public class Constants {

    /**
     * 视频文件扩展名称
     */
    public static final String VIDEO_EXTENSION = ".mp4";
    /**
     * 视频录制的组件文件名
     */
    public static final String FILE_START_NAME = "VID_";
    /**
     * 视频压缩比例值
     */
    public static final int RESOLUTION_HIGH_VALUE = 2;
    public static final int RESOLUTION_MEDIUM_VALUE = 1;
    public static final int RESOLUTION_LOW_VALUE = 0;

    /**
     * Each size pairs by name with the level constant of the same grade above.
     */
    public static final int RESOLUTION_HIGH = 1300;
    public static final int RESOLUTION_MEDIUM = 500;
    public static final int RESOLUTION_LOW = 180;
}
