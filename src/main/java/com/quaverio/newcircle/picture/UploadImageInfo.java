/*
 * An image waiting for upload, kept with its local path and its index among the chosen images.
 */
package com.quaverio.newcircle.picture;

/**
 * 待上传的图片：本地路径和它在所选图片中的序号
 */
public class UploadImageInfo {
    private String path;
    int index;

    public UploadImageInfo(String path, int index) {
        this.path = path;
        this.index = index;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // Only for logging.
        return "UploadImageInfo{path='" + path + "', index=" + index + "}";
    }
}
