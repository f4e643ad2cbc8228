// Stand-in for ExoPlayer 2 (not served by the registries here): only what InHouseAdsActivity
// calls, under the real package names. Not part of the library's jar.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** A media file at a URI. */
public class ExtractorMediaSource implements MediaSource {
    public final Uri uri;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        // Keeps only the URI; ExoPlayer's source loads through the given factories.
        this.uri = uri;
    }
}
