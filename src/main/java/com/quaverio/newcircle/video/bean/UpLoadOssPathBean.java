/*
 * One uploaded image: its local path, its remote path and its index. The index is kept as a
 * String.
 */
package com.quaverio.newcircle.video.bean;

/**
 * 一张上传的图片：本地路径、OSS 地址和序号
 */
public class UpLoadOssPathBean {
    private String localPath;
    private String ossPath;
    private String index;

    public UpLoadOssPathBean(String localPath, String ossPath, String index) {
        this.localPath = localPath;
        this.ossPath = ossPath;
        this.index = index;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getOssPath() {
        return ossPath;
    }

    public String getIndex() {
        return index;
    }
}
