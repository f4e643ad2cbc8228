/*
 * Descriptive info for one side of an interaction. In the reports the plug-in test reads, the
 * showing app's link is the shown variant's app_link.
 */
package com.welvolia.inhouseads;

class DataInterractElementInfo {
    public String OS;
    public String version;
    public String appName;
    public String link;

    public DataInterractElementInfo(String OS, String version, String appName, String link) {
        this.OS = OS;
        this.version = version;
        this.appName = appName;
        this.link = link;
    }
}
