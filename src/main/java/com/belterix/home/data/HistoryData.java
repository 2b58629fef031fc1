/*
 * Carries one history entry as a mutable bean: each private field has a getter and setter that
 * pass the value straight through with no checks or conversion, so unset fields read as null for
 * strings and 0 for ints.
 */
package com.belterix.home.data;

/**
 * 历史记录数据模型类
 */
public class HistoryData {

    /**
     * Times, durations and the day are kept as strings exactly as set; nothing here parses or
     * formats them.
     */
    private String start_time;
    private String monitor_duration;
    private int diagnostic_state;
    private int fetal_id;
    private String pregnant_day;

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getMonitor_duration() {
        return monitor_duration;
    }

    public void setMonitor_duration(String monitor_duration) {
        this.monitor_duration = monitor_duration;
    }

    public int getDiagnostic_state() {
        return diagnostic_state;
    }

    public void setDiagnostic_state(int diagnostic_state) {
        this.diagnostic_state = diagnostic_state;
    }

    public int getFetal_id() {
        return fetal_id;
    }

    public void setFetal_id(int fetal_id) {
        this.fetal_id = fetal_id;
    }

    public String getPregnant_day() {
        return pregnant_day;
    }

    public void setPregnant_day(String pregnant_day) {
        this.pregnant_day = pregnant_day;
    }
}
