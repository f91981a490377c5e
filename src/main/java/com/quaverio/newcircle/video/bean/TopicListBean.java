/*
 * One circle list entry, with an id and a name.
 */
package com.quaverio.newcircle.video.bean;

/**
 * 圈子列表的一项
 */
public class TopicListBean {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
