/*
 * A plain holder for one location's recorded temperature, keeping both units side by side.
 */
package com.mitara.weather.bean;

/**
 * An average temperature of one location over one period; time is the period's start in epoch
 * millis. A TempHistory with a null locId means nothing was recorded.
 */
public class TempHistory {
    private String locId;
    private int tempC;
    /**
     * Stored next to tempC rather than converted from it.
     */
    private int tempF;
    private long time;

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    public int getTempC() {
        return tempC;
    }

    public void setTempC(int tempC) {
        this.tempC = tempC;
    }

    public int getTempF() {
        return tempF;
    }

    public void setTempF(int tempF) {
        this.tempF = tempF;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
