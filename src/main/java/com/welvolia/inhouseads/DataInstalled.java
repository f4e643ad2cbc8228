/*
 * The field names become the JSON keys as they stand; the plug-in test reads adsID, bundleID and
 * OS.
 */
package com.welvolia.inhouseads;

/**
 * Body of the addInstalled report.
 */
class DataInstalled {
    public String adsID;
    public String bundleID;
    public String OS;
}
