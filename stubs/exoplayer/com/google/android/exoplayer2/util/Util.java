// Stand-in for ExoPlayer 2 (not served by the registries here): only what InHouseAdsActivity
// calls, under the real package names. Not part of the library's jar.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    /** The user agent that the player's requests would carry: the app's name and Android's release. */
    public static String getUserAgent(Context context, String applicationName) {
        // Unlike ExoPlayer's, omits the app version and library tag.
        return applicationName + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
