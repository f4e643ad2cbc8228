// The example start (mvn test -Pexample). Unity, the host that loads the plug-in, is not to be
// had: this does Unity's part under Robolectric and no more. It serves example/sample from the
// local backend on 127.0.0.1:8321 (the sample config's links name that port), calls the plug-in
// as Unity would, opens the ad screen it starts, and prints what happened. It asserts nothing.
package com.welvolia.inhouseads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welvolia.inhouseads.InHouseAdsActivity;
import com.welvolia.inhouseads.InHouseAdsPlugin;
import com.welvolia.inhouseads.backend.LocalBackend;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InHouseAdsExample {
    /**
     * The same id goes in as the first field of the ActiveUnity string and again through SetAdsId.
     */
    private static final String ADS_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    /** Runs the main looper for up to ms, as the game's frames would; returns a started activity, if any. */
    private static Intent runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each start is
            // returned by only one call.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null)
                return started;
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        // The folder path is relative, so the example has to run from the project root.
        LocalBackend backend = new LocalBackend(new File("example/sample"), 8321);
        try {
            // Both static links are set before activation, so the reports and the country lookup
            // reach the local backend.
            InHouseAdsPlugin.SERVER_LINK = backend.url();
            InHouseAdsPlugin.CHECK_IP_LINK = backend.url() + "geoip";
            // The plug-in works on UnityPlayer.currentActivity, so an activity must be in place
            // before ActiveUnity.
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

            // The fields are separated by semicolons: advertising id, bundle id, version, app
            // name, config link, then a true flag.
            InHouseAdsPlugin.ActiveUnity(ADS_ID + ";com.welvolia.example;1.0;Example;" + backend.url() + "config.json;true");
            InHouseAdsPlugin.SetAdsId(ADS_ID);
            runFor(2000);
            InHouseAdsPlugin.ShowAds();
            // ShowAds may wait for a delay or for media, so the screen gets up to 15 s to start.
            Intent screen = runFor(15000);
            if (screen != null)
                Robolectric.buildActivity(InHouseAdsActivity.class, screen).setup();
            runFor(1000);

            System.out.println("\n== Unity messages");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
                System.out.println(item.msg);
            System.out.println("\n== Ad screen data");
            System.out.println(screen == null ? "(no ad screen was started)" : screen.getStringExtra("data"));
            System.out.println("\n== POSTs the backend received");
            // The list is locked while it is read, because the backend adds to it from its own
            // threads.
            synchronized (backend.posts) {
                for (LocalBackend.Post post : backend.posts)
                    System.out.println(post);
            }
            System.out.println();
        } finally {
            // The backend is stopped in finally, so the port is freed even if a step throws.
            backend.stop();
        }
    }
}
