/*
 * Holds one promoted app's name, its bundle id and its creative variants, all defaulting to empty
 * rather than null.
 */
package com.welvolia.inhouseads;

import java.util.ArrayList;

/**
 * One promoted app of the config's "cross_items".
 */
class CrossElement {
    public String app_name = "";
    public String bundle_id = "";
    public ArrayList<CrossElementVariant> variants = new ArrayList<CrossElementVariant>();
}
