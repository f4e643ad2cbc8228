// Stand-in for ExoPlayer 2 (not served by the registries here): only what InHouseAdsActivity
// calls, under the real package names. Not part of the library's jar.
package com.google.android.exoplayer2.source;

/** Plays its child source loopCount times. */
public class LoopingMediaSource implements MediaSource {
    public final MediaSource childSource;
    public final int loopCount;

    /**
     * Accepts any loopCount; ExoPlayer rejects counts below one.
     */
    public LoopingMediaSource(MediaSource childSource, int loopCount) {
        this.childSource = childSource;
        this.loopCount = loopCount;
    }
}
