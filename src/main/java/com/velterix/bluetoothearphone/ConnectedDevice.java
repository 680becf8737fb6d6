/*
 * Holds one device's state. The services fill it from system events and advertisements,
 * DeviceStore fills it from its table, and DeviceListAdapter.bindRow displays it. Levels and
 * charging flags are written as groups through setBatteryLevels and setCharging, so all three
 * slots always change together. The address is fixed at construction and identifies the device in
 * the services, the list and the store.
 */
package com.velterix.bluetoothearphone;

import java.io.Serializable;

/**
 * One earphone as the app knows it. It travels in Intent extras ("ITEM", "EXTRA_ITEM"), so it is
 * Serializable. A battery level of -1 means no reading; other headsets carry their one level in
 * the left slot.
 */
public class ConnectedDevice implements Serializable {

    private String name;
    /**
     * Final, because the services, the list and the store all match devices by comparing this
     * string.
     */
    private final String address;
    private boolean airPods;
    private boolean connected;
    /**
     * Neither service sets this; DeviceStore reads and writes it.
     */
    private boolean registered;
    private int leftLevel = -1;
    private int rightLevel = -1;
    private int caseLevel = -1;
    private boolean leftCharging;
    private boolean rightCharging;
    private boolean caseCharging;
    /**
     * Stays -1 until the first reading, then the services set it to System.currentTimeMillis().
     */
    private long lastUpdated = -1L;

    public ConnectedDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isAirPods() {
        return airPods;
    }

    public void setAirPods(boolean airPods) {
        this.airPods = airPods;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Replaces all three slots at once; a headset passes -1 for right and case.
     */
    public void setBatteryLevels(int leftLevel, int rightLevel, int caseLevel) {
        this.leftLevel = leftLevel;
        this.rightLevel = rightLevel;
        this.caseLevel = caseLevel;
    }

    public int getLeftLevel() {
        return leftLevel;
    }

    public int getRightLevel() {
        return rightLevel;
    }

    public int getCaseLevel() {
        return caseLevel;
    }

    public void setCharging(boolean leftCharging, boolean rightCharging, boolean caseCharging) {
        this.leftCharging = leftCharging;
        this.rightCharging = rightCharging;
        this.caseCharging = caseCharging;
    }

    public boolean isLeftCharging() {
        return leftCharging;
    }

    public boolean isRightCharging() {
        return rightCharging;
    }

    public boolean isCaseCharging() {
        return caseCharging;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
