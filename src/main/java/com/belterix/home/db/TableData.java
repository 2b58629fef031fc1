/*
 * Holds one row of the fetalheart table as a mutable bean that implements Serializable, so
 * instances can go through Java serialization. TableDataUtil fills these fields column by column
 * when reading and copies them back into ContentValues when inserting, so any field added here
 * needs matching handling there and a column in DatabaseHelper.
 */
package com.belterix.home.db;

import java.io.Serializable;

/**
 * 数据库备份数据模型类
 */
public class TableData implements Serializable{


    /**
     * start_time also serves as the lookup key for getDataByTime, modifyService and one
     * modifyReadState overload.
     */
    private long start_time;
    private long end_time;
    private int day;
    /**
     * Backed by the hasResult column, not a column named hasRead.
     */
    private int hasRead;
    /**
     * Backed by the server_id column; getDataByServerID and modifyResult match rows on it.
     */
    private int serverid;
    private String fetalheart;
    private String toco;
    private String move;

    /**
     * These service fields sit in their own columns, separate from fetalheart, toco and move, and
     * are copied on read and insert independently of them.
     */
    private String serviceheart;
    private String servicetoco;
    private String servicemove;

    private String servicetime;
    private String token;

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHasRead() {
        return hasRead;
    }

    public void setHasRead(int hasRead) {
        this.hasRead = hasRead;
    }

    public int getServerid() {
        return serverid;
    }

    public void setServerid(int serverid) {
        this.serverid = serverid;
    }

    public String getFetalheart() {
        return fetalheart;
    }

    public void setFetalheart(String fetalheart) {
        this.fetalheart = fetalheart;
    }

    public String getToco() {
        return toco;
    }

    public void setToco(String toco) {
        this.toco = toco;
    }

    public String getMove() {
        return move;
    }

    public void setMove(String move) {
        this.move = move;
    }

    /**
     * Delegates to Object.toString, so the result is the class name and hash code, not any field
     * values.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    public String getServiceheart() {
        return serviceheart;
    }

    public void setServiceheart(String serviceheart) {
        this.serviceheart = serviceheart;
    }

    public String getServicetoco() {
        return servicetoco;
    }

    public void setServicetoco(String servicetoco) {
        this.servicetoco = servicetoco;
    }

    public String getServicemove() {
        return servicemove;
    }

    public void setServicemove(String servicemove) {
        this.servicemove = servicemove;
    }

    public String getServicetime() {
        return servicetime;
    }

    public void setServicetime(String servicetime) {
        this.servicetime = servicetime;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
