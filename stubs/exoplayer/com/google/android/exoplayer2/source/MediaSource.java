// Stand-in for ExoPlayer 2 (not served by the registries here): only what InHouseAdsActivity
// calls, under the real package names. Not part of the library's jar.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
