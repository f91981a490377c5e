/*
 * One circle list entry, with an id and a name.
 */
package com.quaverio.circle.richword;

/**
 * 圈子列表的一项
 */
public class RichDataBean {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
