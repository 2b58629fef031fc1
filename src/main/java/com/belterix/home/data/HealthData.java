/*
 * Plain bean filled from the health-status reply. checked is an int flag that HealthAdapter treats
 * as ticked only when it equals 1, and flips in place.
 */
package com.belterix.home.data;

/**
 * One health-status item of the patient/getHealthStatus list: its id, its text and whether the
 * patient ticked it (checked 1) or not (0).
 */
public class HealthData {

    private int id;
    private String content;
    private int checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }
}
