/*
 * Immutable value that AppSettings.getFlash builds from the stored keys, so a later setter call
 * shows up only in a FlashData read afterwards.
 */
package com.quaratro.ldsg.bean;

/**
 * One flash setting: switched on or not, the on and off phases in ms and the number of flashes.
 */
public class FlashData {
    private final boolean open;
    private final int onTime;
    private final int offTime;
    /**
     * How many flashes one event gives; the stored default is 3.
     */
    private final int times;

    public FlashData(boolean open, int onTime, int offTime, int times) {
        this.open = open;
        this.onTime = onTime;
        this.offTime = offTime;
        this.times = times;
    }

    public boolean isOpen() {
        return open;
    }

    public int getOnTime() {
        return onTime;
    }

    public int getOffTime() {
        return offTime;
    }

    public int getTimes() {
        return times;
    }
}
