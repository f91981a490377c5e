/*
 * Holds one picture's address, exposed only through a getter; nothing here sets it.
 */
package com.quaverio.photoactivity;

/**
 * 图集中的一张图片
 */
public class PhotoDetailBean {
    private String url;

    public String getUrl() {
        return url;
    }
}
