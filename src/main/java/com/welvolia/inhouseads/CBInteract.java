/*
 * Holds an interaction's kind and detail, and sits as the interact field of DataInterract.
 */
package com.welvolia.inhouseads;

/**
 * The interaction's type: 0 impression, 1 click.
 */
class CBInteract {
    public int type;
    public CBInteractDetail detail;

    public CBInteract(int type, CBInteractDetail detail) {
        this.type = type;
        this.detail = detail;
    }
}
