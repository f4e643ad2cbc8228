// Stand-in for ExoPlayer 2 (not served by the registries here): only what InHouseAdsActivity
// calls, under the real package names. Not part of the library's jar.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;

/**
 * Keeps its source, play flag and position, and tells its listeners STATE_READY once it is
 * prepared and set to play. It decodes nothing and raises no errors.
 */
public class SimpleExoPlayer implements Player {
    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private long positionMs;

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        positionMs = 0;
        notifyState();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        notifyState();
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    public long getCurrentPosition() {
        // Never advances, unlike ExoPlayer's position during playback.
        return positionMs;
    }

    public void stop() {
        mediaSource = null;
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void notifyState() {
        if (mediaSource != null && playWhenReady) {
            for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                // Reports STATE_READY at once; in ExoPlayer it follows buffering and arrives
                // later.
                listener.onPlayerStateChanged(true, STATE_READY);
            }
        }
    }
}
