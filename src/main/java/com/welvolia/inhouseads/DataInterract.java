/*
 * The field names are the JSON keys adsID, interact, from and to, which the plug-in test reads
 * back.
 */
package com.welvolia.inhouseads;

/**
 * Body of the addInteraction report: who saw or clicked which app, and how.
 */
class DataInterract {
    public String adsID;
    public CBInteract interact;
    public DataInterractElement from;
    public DataInterractElement to;
}
