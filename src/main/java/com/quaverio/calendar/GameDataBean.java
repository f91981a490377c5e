/*
 * Holds the server reply that Gson fills by field name: a return code and message, the list of
 * competition date strings, and a parallel list whose entry i lists the competitions on date i.
 * Both lists are raw, so their elements arrive as Gson's generic values and CalendarActivity
 * converts them itself.
 */
package com.quaverio.calendar;

import java.util.List;

/**
 * @Description 服务器返回的参数封装对象
 */

public class GameDataBean  {

    String retCode;
    String retMessage;
    List competitionDateList;
    List competitionsList;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetMessage() {
        return retMessage;
    }

    public void setRetMessage(String retMessage) {
        this.retMessage = retMessage;
    }

    public List getCompetitionDateList() {
        return competitionDateList;
    }

    public void setCompetitionDateList(List competitionDateList) {
        this.competitionDateList = competitionDateList;
    }

    public List getCompetitionsList() {
        return competitionsList;
    }

    public void setCompetitionsList(List competitionsList) {
        this.competitionsList = competitionsList;
    }

    @Override
    public String toString() {
        return "GameDataBean{" +
                "retCode='" + retCode + '\'' +
                ", retMessage='" + retMessage + '\'' +
                ", competitionDateList=" + competitionDateList +
                ", competitionsList=" + competitionsList +
                '}';
    }

    /**
     * Compares all four fields by value and expects none to be null, since each is dereferenced;
     * hashCode below combines the same fields in the same order, so equal beans hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GameDataBean that = (GameDataBean) o;

        if (!retCode.equals(that.retCode)) return false;
        if (!retMessage.equals(that.retMessage)) return false;
        if (!competitionDateList.equals(that.competitionDateList)) return false;
        return competitionsList.equals(that.competitionsList);

    }

    @Override
    public int hashCode() {
        int result = retCode.hashCode();
        result = 31 * result + retMessage.hashCode();
        result = 31 * result + competitionDateList.hashCode();
        result = 31 * result + competitionsList.hashCode();
        return result;
    }
}
