/*
 * Drives InHouseAdsPlugin through its static Unity calls against a LocalBackend that serves a
 * temporary folder for each test, and checks three outputs: the intent that starts the ad screen
 * with its data string, the event messages logged under UnityPlayer.TAG, and the JSON bodies the
 * backend received. activate() writes config.json, drops the static instance and calls
 * ActiveUnity, so each call acts as a new game session, while shared preferences and the AmaCP
 * folder carry over within a test. Downloads finish on other threads and post to the main looper,
 * so waitFor() idles that looper until a condition holds.
 */
package com.welvolia.inhouseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welvolia.inhouseads.backend.LocalBackend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The plug-in as Unity drives it, against the local backend serving a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class InHouseAdsPluginTest {
    /**
     * These keys are appended inside a variant and start with a comma, so variant() still yields
     * valid JSON. Streaming makes the plug-in pass the remote links through without downloading
     * them.
     */
    private static final String STREAMING = ",\"loading_type\":\"streaming\"";
    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private LocalBackend backend;
    private String url;
    private Activity unity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port. url() ends with a slash, because paths such as
        // "geoip" and "config.json" are appended to it.
        backend = new LocalBackend(media.getRoot(), 0);
        url = backend.url();
        InHouseAdsPlugin.SERVER_LINK = url;
        // The tests expect the backend's country answer to be VN.
        InHouseAdsPlugin.CHECK_IP_LINK = url + "geoip";
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // Each media file holds only its own name as bytes; the tests check that files are cached
        // or passed along, never decoded.
        for (String name : new String[]{"ad.png", "icon.png", "ad.mp4"})
            Files.write(new File(media.getRoot(), name).toPath(), name.getBytes());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String variant(String app, String keys) {
        // app_link points at track/<app> on the backend, so a POST to that path shows whether a
        // click hit the app link.
        return "{\"app_link\":\"" + url + "track/" + app + "\",\"image_link\":\"" + url + "ad.png\",\"icon_link\":\""
                + url + "icon.png\",\"video_link\":\"" + url + "ad.mp4\"" + keys + "}";
    }

    private String item(String bundle, String... variants) {
        // app_name and bundle_id are both set to the bundle string.
        return "{\"app_name\":\"" + bundle + "\",\"bundle_id\":\"" + bundle + "\",\"variants\":[" + String.join(",", variants) + "]}";
    }

    /** settings: top-level keys, each followed by a comma. */
    private void writeConfig(String settings, String... items) throws IOException {
        // server_link is the backend as well, so reports reach it whichever link the plug-in posts
        // to.
        String config = "{" + settings + "\"server_link\":\"" + url + "\",\"cross_items\":[" + String.join(",", items) + "]}";
        Files.write(new File(media.getRoot(), "config.json").toPath(), config.getBytes());
    }

    /** A new session of the game: a new plug-in instance activated by Unity on the config. */
    private void activate(String adsId, String settings, String... items) throws IOException {
        writeConfig(settings, items);
        // Clearing s_instance makes ActiveUnity build a fresh instance. The preferences on the
        // unity activity and the AmaCP files stay, and the later sessions in a test rely on them.
        InHouseAdsPlugin.s_instance = null;
        // The fields are the advertising id, bundle id, version, app name, config link and a true
        // flag, separated by semicolons.
        InHouseAdsPlugin.ActiveUnity(adsId + ";com.game;2.0;Game;" + url + "config.json;true");
    }

    /**
     * The looper is idled once before the first check, so work that was already posted counts. The
     * assertion fails the test once 10 s pass without the condition.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> events() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            events.add(item.msg.substring(item.msg.indexOf("LogEvent: ") + 10));
        return events;
    }

    private int count(String eventStart) {
        int n = 0;
        for (String event : events())
            if (event.startsWith(eventStart))
                n++;
        return n;
    }

    private Intent started() {
        // This takes the intent off the queue, so null means nothing has started since the last
        // call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the ad screen to be started and returns its data. */
    private Intent waitForShow() throws InterruptedException {
        // A one-element array lets the lambda hand the intent out, since it cannot assign a local
        // variable.
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = started()) != null);
        assertEquals(InHouseAdsActivity.class.getName(), shown[0].getComponent().getClassName());
        return shown[0];
    }

    private String showData() throws InterruptedException {
        return waitForShow().getStringExtra("data");
    }

    private List<JSONObject> posts(String path) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (backend.posts) {
            for (LocalBackend.Post post : backend.posts)
                if (post.path.equals(path))
                    found.add(new JSONObject(post.data == null ? "{}" : post.data));
        }
        return found;
    }

    private int postCount(String path) throws Exception {
        return posts(path).size();
    }

    private BooleanSupplier posted(String path, int n) {
        // BooleanSupplier cannot throw checked exceptions, so a JSON failure is rethrown as an
        // AssertionError.
        return () -> {
            try {
                return postCount(path) >= n;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    private int savedIndex() {
        // Reads the plug-in's saved item index from the unity activity's preferences, and gives 0
        // when none is saved.
        return unity.getSharedPreferences(InHouseAdsPlugin.PREF_AMA_PREFNAME, 0).getInt(InHouseAdsPlugin.PREF_AMA_INDEX, 0);
    }

    @Test
    public void activatesCachesMediaShowsAndReportsImpression() throws Exception {
        activate("12345678", "", item("com.one", variant("one", "")), item("com.two", variant("two", "")));
        // The icon event means the media are cached, so ShowAds can use the local files.
        waitFor(() -> count("CRInhouse_Step8_LoadedIcon") == 1);
        InHouseAdsPlugin.ShowAds();

        String amacp = unity.getFilesDir() + "/AmaCP/";
        // The video is stored as ama_cp_video whatever its link's file name. The close field is
        // empty since the variant sets none, the margins are 0,0,0,0, and "none" follows from
        // loop_video being false.
        assertEquals(url + "track/one;" + amacp + "ama_cp_video;" + amacp + "ad.png;" + amacp + "icon.png;;0,0,0,0;cached;none;",
                showData());
        for (String file : new String[]{"ama_cp_video", "ad.png", "icon.png"})
            assertTrue(new File(amacp, file).isFile());
        // Showing com.one advances the saved index to 1, and the next session starts from there.
        assertEquals(1, savedIndex());
        assertTrue(events().containsAll(List.of("CRInhouse_Step1_LoadingConfigStart", "CRInhouse_Step3_ParseConfigSuccess",
                "CRInhouse_Step7_PreloadData", "CRInhouseActive", "CRInHouse_ShowAdsTypeVideo")));
        // index_update reads 0 because the config sets none.
        assertEquals(1, count("CRInhouse_Impression;link@" + url + "track/one,index_update@0"));

        waitFor(posted("/addInteraction", 1));
        JSONObject impression = posts("/addInteraction").get(0);
        assertEquals("12345678", impression.getString("adsID"));
        // Type 0 is the impression. Its detail is "video" because the variant had a video, and
        // from.info.link is the shown variant's app_link.
        assertEquals(0, impression.getJSONObject("interact").getInt("type"));
        assertEquals("video", impression.getJSONObject("interact").getJSONObject("detail").getString("type"));
        assertEquals("com.game", impression.getJSONObject("from").getString("bundleID"));
        assertEquals(url + "track/one", impression.getJSONObject("from").getJSONObject("info").getString("link"));
        assertEquals("com.one", impression.getJSONObject("to").getString("bundleID"));

        // the next session finds the media cached, although the host no longer has them
        for (String file : new String[]{"ad.png", "icon.png", "ad.mp4"})
            Files.delete(new File(media.getRoot(), file).toPath());
        // Same config, so the saved index 1 now selects com.two, and the deleted host files are
        // served from AmaCP.
        activate("12345678", "", item("com.one", variant("one", "")), item("com.two", variant("two", "")));
        waitFor(() -> count("CRInhouse_Step8_LoadedIcon") == 2);
        InHouseAdsPlugin.ShowAds();
        assertEquals(url + "track/two;" + amacp + "ama_cp_video;" + amacp + "ad.png;" + amacp + "icon.png;;0,0,0,0;cached;none;",
                showData());
        assertEquals(2, savedIndex());

        // a new video that fails to download is not replaced by the cached one, and the image is shown
        activate("12345678", "\"time_wait_video\":1,", item("com.one", variant("one", "").replace("ad.mp4", "new.mp4")));
        InHouseAdsPlugin.ShowAds();
        waitFor(() -> count("CRInhouse_Step8_LoadedIcon") == 3);
        // The failed download is logged under the plug-in's TAG.
        waitFor(() -> ShadowLog.getLogsForTag(InHouseAdsPlugin.TAG).stream().anyMatch(log -> log.msg.contains("AmaCP Error")));
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the failure, nothing starts before time_wait_video has run out.
        assertNull(started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Once the 1 s wait has passed, the screen starts with an empty video field, so only the
        // image is shown.
        assertEquals("", showData().split(";")[1]);
        // The saved video cache still names the old ad.mp4 link, so the failed link did not take
        // its place.
        assertEquals(url + "ad.mp4", unity.getSharedPreferences(InHouseAdsPlugin.PREF_AMA_PREFNAME, 0)
                .getString(InHouseAdsPlugin.PREF_AMA_VIDEO_CACHE, ""));
    }

    @Test
    public void streamingPassesTheLinksThrough() throws Exception {
        activate("12345678", "", item("com.one", variant("one", STREAMING
                + ",\"market_link\":\"market://details?id=com.one\",\"close_location\":\"top\",\"vleft\":10,\"loop_video\":true")));
        InHouseAdsPlugin.ShowAds();
        // market_link takes the app link's place as the first field, vleft 10 leads the margins,
        // and loop_video true gives "loop"; the media links stay remote.
        assertEquals("market://details?id=com.one;" + url + "ad.mp4;" + url + "ad.png;" + url + "icon.png;top;10,0,0,0;streaming;loop;",
                showData());
        assertFalse(new File(unity.getFilesDir(), "AmaCP/ad.png").exists());
    }

    @Test
    public void countryMustBeInTheRegion() throws Exception {
        // Lower-case "th,vn" still admits VN, so the region list is matched against the country
        // without regard to case.
        activate("12345678", "\"region\":\"th,vn\",", item("com.one", variant("one", STREAMING)));
        waitFor(() -> count("CRInhouse_Step5_ProcessInHouseConfigFinish") == 1);
        assertEquals(1, count("CR_InHouse_CountryCanShow;country@VN"));

        // A region list without VN logs CountryNotShow for this session.
        activate("12345678", "\"region\":\"US,FR\",", item("com.one", variant("one", STREAMING)));
        waitFor(() -> count("CR_InHouse_CountryNotShow;country@VN") == 1);
        assertEquals(1, count("CRInhouse_Step4_ProcessInHouseConfig"));
    }

    @Test
    public void advertisingIdDecidesActivationAndRollOut() throws Exception {
        activate("", "", item("com.one", variant("one", STREAMING)));
        InHouseAdsPlugin.ShowAds();
        // With an empty advertising id, activation stops at once: no config-loading event appears,
        // and ShowAds logs only its own event.
        assertEquals(List.of("CRInHouseNotInitial", "CRInHouse_ShowAdsInternal"), events());

        // 95 from the id's first two digits is over the roll-out of 50, and that is saved
        activate("x9-5abcdef", "\"roll_out\":50,", item("com.one", variant("one", STREAMING)));
        // The config is processed up to Step4, but ShowAds then reports CRInHouseNotUse and starts
        // nothing.
        waitFor(() -> count("CRInhouse_Step4_ProcessInHouseConfig") == 1);
        InHouseAdsPlugin.ShowAds();
        assertEquals(1, count("CRInHouseNotUse"));
        assertNull(started());

        // An id starting with 12 is within 50, yet Step5 is still not reached, because the saved
        // roll-out result from the previous session holds.
        activate("12345678", "\"roll_out\":50,", item("com.one", variant("one", STREAMING)));
        waitFor(() -> count("CRInhouse_Step4_ProcessInHouseConfig") == 2);
        assertEquals(0, count("CRInhouse_Step5_ProcessInHouseConfigFinish"));

        // With index_update set to 1, the same id now gets through to Step5.
        activate("12345678", "\"roll_out\":50,\"index_update\":1,", item("com.one", variant("one", STREAMING)));
        waitFor(() -> count("CRInhouse_Step5_ProcessInHouseConfigFinish") == 1);
    }

    @Test
    public void picksByInstalledAppsLoopModeAndWeight() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed";
        shadowOf(unity.getPackageManager()).installPackage(installed);
        // The list has the game's own bundle, an installed app, com.one whose first variant has
        // weight 0, and com.two.
        String[] items = {item("com.game", variant("own", STREAMING)), item("com.installed", variant("installed", STREAMING)),
                item("com.one", variant("zero", STREAMING + ",\"roll_out\":0"), variant("one", STREAMING)),
                item("com.two", variant("two", STREAMING))};
        // Each case is a type, a saved index and the expected app. The results fit a list that
        // leaves out the game's own bundle and the installed app, which leaves com.one and
        // com.two: with loop, index 1 picks com.two and index 2 wraps to com.one. The other types
        // pick com.one, always through its weighted variant.
        String[][] cases = {{"loop3", "0", "one"}, {"loop", "1", "two"}, {"loop", "2", "one"}, {"other", "1", "one"}};
        for (String[] c : cases) {
            // The index is committed before activation so the new session reads it.
            unity.getSharedPreferences(InHouseAdsPlugin.PREF_AMA_PREFNAME, 0).edit()
                    .putInt(InHouseAdsPlugin.PREF_AMA_INDEX, Integer.parseInt(c[1])).commit();
            activate("12345678", "\"type\":\"" + c[0] + "\",", items);
            InHouseAdsPlugin.ShowAds();
            assertTrue(c[0] + " " + c[1], showData().startsWith(url + "track/" + c[2] + ";"));
        }
    }

    @Test
    public void showWaitsForDelayVideoAndTimeOut() throws Exception {
        activate("12345678", "\"time_delay_show\":2,", item("com.one", variant("one", STREAMING)));
        waitFor(() -> count("CRInhouse_Step7_PreloadData") == 1);
        InHouseAdsPlugin.ShowAds();
        // idleFor moves the main looper's clock, so the 2 s delay passes without real waiting: at
        // 1.9 s nothing has started, and at 2.0 s the screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(showData().startsWith(url + "track/one;"));

        // an image without a video is shown once time_wait_video has passed
        activate("12345678", "\"time_wait_video\":3,", item("com.two",
                "{\"app_link\":\"" + url + "track/two\",\"image_link\":\"" + url + "ad.png\"}"));
        InHouseAdsPlugin.ShowAds();
        // The count is 2 because events add up over the test and the first session loaded an image
        // too.
        waitFor(() -> count("CRInhouse_Step8_LoadedImage") == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the full 3 s the image-only item is shown with an empty video field.
        assertEquals("", showData().split(";")[1]);

        // media that arrive after time_wait_ads are not shown until the next ShowAds
        activate("12345678", "\"time_wait_ads\":0,", item("com.one", variant("one", "")));
        InHouseAdsPlugin.ShowAds();
        Thread.sleep(1100);
        waitFor(() -> count("CRInhouse_Step8_LoadedIcon") == 1);
        // Media that arrive late start nothing by themselves; only the second ShowAds shows them.
        assertNull(started());
        InHouseAdsPlugin.ShowAds();
        assertTrue(showData().startsWith(url + "track/one;"));
    }

    @Test
    public void clickReportsAndOpensTheMarketOrAppLink() throws Exception {
        activate("12345678", "", item("com.one", variant("one", STREAMING + ",\"market_link\":\"market://details?id=com.one\"")));
        InHouseAdsPlugin.ShowAds();
        // a rotation on the way keeps what the click reports
        InHouseAdsActivity ad = Robolectric.buildActivity(InHouseAdsActivity.class, waitForShow()).setup().recreate().get();
        ad.findViewById(R.id.background).performClick();
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.one", opened.getDataString());
        // A click opens a VIEW of the market link and finishes the ad screen.
        assertTrue(ad.isFinishing());
        assertEquals(1, count("CRInhouseMarketLink"));
        assertEquals(1, count("CRInhouse_Click;link@" + url + "track/one"));
        waitFor(posted("/addInteraction", 2));
        // The second report is the click, type 1, and with a market link the app link is also hit
        // once by a POST.
        assertEquals(1, posts("/addInteraction").get(1).getJSONObject("interact").getInt("type"));
        assertEquals(1, postCount("/track/one"));

        activate("12345678", "", item("com.two", variant("two", STREAMING)));
        InHouseAdsPlugin.ShowAds();
        ad = Robolectric.buildActivity(InHouseAdsActivity.class, waitForShow()).setup().get();
        ad.findViewById(R.id.background).performClick();
        // Without a market link the app link itself is opened.
        assertEquals(url + "track/two", started().getDataString());
        assertEquals(1, count("CRInhouseAppLink"));
        // Four reports in all: an impression and a click for each session.
        waitFor(posted("/addInteraction", 4));
        // An app link opened directly receives no POST.
        assertEquals(0, postCount("/track/two"));
    }

    @Test
    public void closeResetsAndNextShowLoadsTheNextApp() throws Exception {
        // A cap of 0 seconds lets the next ad follow a close at once.
        activate("12345678", "\"caps_type\":\"seconds\",\"caps\":0,",
                item("com.one", variant("one", STREAMING)), item("com.two", variant("two", STREAMING)));
        InHouseAdsPlugin.ShowAds();
        InHouseAdsActivity ad = Robolectric.buildActivity(InHouseAdsActivity.class, waitForShow()).setup().get();
        // With no close location set, the close button used is buttonClose2.
        ad.findViewById(R.id.buttonClose2).performClick();
        assertTrue(ad.isFinishing());
        assertEquals(1, count("CRInhouse_Closed;link@" + url + "track/one"));
        assertEquals(1, count("CRInHouseCloseTime"));

        InHouseAdsPlugin.ShowAds();
        assertTrue(showData().startsWith(url + "track/two;"));
        // The second ShowAds comes after a second config load, and the saved index moves on to
        // com.two.
        assertEquals(2, count("CRInhouse_Step1_LoadingConfigStart"));
    }

    @Test
    public void timeCapKeepsTheNextAdAway() throws Exception {
        // A cap of 100000 seconds after the close keeps any ad away for the rest of the test.
        activate("12345678", "\"caps_type\":\"seconds\",\"caps\":100000,", item("com.one", variant("one", STREAMING)));
        InHouseAdsPlugin.ShowAds();
        InHouseAdsActivity ad = Robolectric.buildActivity(InHouseAdsActivity.class, waitForShow()).setup().get();
        ad.findViewById(R.id.buttonClose2).performClick();

        // The new session processes the config up to Step4, but the cap stops it before Step5 and
        // nothing starts.
        activate("12345678", "\"caps_type\":\"seconds\",\"caps\":100000,", item("com.one", variant("one", STREAMING)));
        InHouseAdsPlugin.ShowAds();
        waitFor(() -> count("CRInhouse_Step4_ProcessInHouseConfig") == 2);
        assertEquals(1, count("CRInhouse_Step5_ProcessInHouseConfigFinish"));
        assertNull(started());

        // a cap in hours: an ad shown 1000 seconds ago is within one hour
        unity.getSharedPreferences(InHouseAdsPlugin.PREF_AMA_PREFNAME, 0).edit()
                .putFloat(InHouseAdsPlugin.PREF_AMA_CAPS_CACHE, System.currentTimeMillis() / 1000 - 1000).commit();
        activate("12345678", "\"caps_type\":\"hours\",\"caps\":1,", item("com.one", variant("one", STREAMING)));
        InHouseAdsPlugin.ShowAds();
        waitFor(() -> count("CRInhouse_Step4_ProcessInHouseConfig") == 3);
        assertEquals(1, count("CRInhouse_Step5_ProcessInHouseConfigFinish"));
        assertNull(started());
    }

    @Test
    public void installReportCarriesTheIdentitySet() throws Exception {
        // The identity is set call by call instead of through ActiveUnity.
        InHouseAdsPlugin.s_instance = null;
        InHouseAdsPlugin.setContext(unity);
        InHouseAdsPlugin.SetLog(false);
        InHouseAdsPlugin.SetCurrentBundleId("com.game.set");
        InHouseAdsPlugin.SetCurrentAppName("Set Game");
        InHouseAdsPlugin.SetCurrentVersion("3.1");
        InHouseAdsPlugin.SetAdsId("87654321");
        // Setting the ads id sends addInstalled with the bundle id set earlier and the OS
        // "android".
        waitFor(posted("/addInstalled", 1));
        JSONObject installed = posts("/addInstalled").get(0);
        assertEquals("87654321", installed.getString("adsID"));
        assertEquals("com.game.set", installed.getString("bundleID"));
        assertEquals("android", installed.getString("OS"));

        writeConfig("", item("com.one", variant("one", STREAMING)));
        // InitialAds loads the config for the instance built by the calls above.
        InHouseAdsPlugin.InitialAds(url + "config.json");
        InHouseAdsPlugin.ShowAds();
        waitForShow();
        waitFor(posted("/addInteraction", 1));
        JSONObject from = posts("/addInteraction").get(0).getJSONObject("from");
        assertEquals("com.game.set", from.getString("bundleID"));
        assertEquals("Set Game", from.getJSONObject("info").getString("appName"));
        assertEquals("3.1", from.getJSONObject("info").getString("version"));
        // SetLog(false) keeps every "Native ShowLog" message out of the plug-in's log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InHouseAdsPlugin.TAG))
            assertFalse(item.msg, item.msg.startsWith("Native ShowLog"));
    }
}
