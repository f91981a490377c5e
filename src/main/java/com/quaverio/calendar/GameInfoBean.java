/*
 * A game entry, with name and location filled by field name from server JSON.
 */
package com.quaverio.calendar;

/**
 * 一条比赛信息：Gson 按名字填入服务器返回的字段
 */
public class GameInfoBean {

    String name;
    String location;

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }
}
