/*
 * Pairs a bundle id with its descriptive info, so it can stand as either end of an interaction in
 * a report.
 */
package com.welvolia.inhouseads;

/**
 * One side of an interaction: the app showing the ad, or the app promoted.
 */
class DataInterractElement {
    public String bundleID;
    public DataInterractElementInfo info;

    public DataInterractElement(String bundleID, DataInterractElementInfo info) {
        this.bundleID = bundleID;
        this.info = info;
    }
}
