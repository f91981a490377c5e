/*
 * Holds an uploaded picture's address together with its int picIndex.
 */
package com.quaverio.photopicker.bean;

/**
 * 单张图片上传接口返回的图片信息
 */
public class ResponsebodyBean {
    private String url;
    private int picIndex;
}
