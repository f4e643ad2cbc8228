/*
 * The detail object nested in CBInteract, naming the media kind of the ad.
 */
package com.welvolia.inhouseads;

/**
 * The kind of ad interacted with: "image" or "video".
 */
class CBInteractDetail {
    public String type;

    public CBInteractDetail(String type) {
        this.type = type;
    }
}
