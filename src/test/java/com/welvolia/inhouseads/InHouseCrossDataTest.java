/*
 * Builds InHouseCrossData straight from JSON to check the parsing: the top-level settings, the
 * items and their variant keys, the defaults for missing keys, and isInitial, which is set only
 * when usable items are found.
 */
package com.welvolia.inhouseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InHouseCrossDataTest {
    @Test
    public void parsesItemsAndWeightedVariants() throws Exception {
        // roll_out and time_delay_show come in as fractions and must be kept as floats, 40.5 and
        // 1.5.
        InHouseCrossData data = new InHouseCrossData(new JSONObject("{\"type\":\"loop3\",\"region\":\"VN\","
                + "\"roll_out\":40.5,\"caps\":60,\"caps_type\":\"seconds\",\"index_update\":2,\"time_delay_show\":1.5,"
                + "\"cross_items\":[{\"app_name\":\"One\",\"bundle_id\":\"com.one\",\"variants\":["
                + "{\"app_link\":\"http://a/1\",\"image_link\":\"http://a/1.png\",\"roll_out\":30,\"vleft\":60,"
                + "\"close_location\":\"top\",\"loop_video\":true,\"loading_type\":\"streaming\"},"
                + "{\"app_link\":\"http://a/2\",\"roll_out\":70}]},"
                + "{\"app_name\":\"Two\",\"bundle_id\":\"com.two\",\"variants\":[{\"app_link\":\"http://b/1\"}]}]}"));

        // isInitial holds because both items carry a bundle_id and variants.
        assertTrue(data.isInitial);
        assertEquals("loop3", data.type);
        assertEquals("VN", data.region);
        assertEquals(40.5f, data.roll_out, 0);
        assertEquals("seconds", data.caps_type);
        assertEquals(2, data.index_update);
        assertEquals(1.5f, data.time_delay_show, 0);
        // time_wait_ads is absent from the JSON and comes out as 10.
        assertEquals(10f, data.time_wait_ads, 0);
        assertEquals(2, data.cross_items.size());
        CrossElement one = data.cross_items.get(0);
        assertEquals("com.one", one.bundle_id);
        assertEquals(2, one.variants.size());
        CrossElementVariant first = one.variants.get(0);
        assertEquals(30, first.roll_out);
        assertEquals(60, first.vleft);
        assertEquals("top", first.close_location);
        assertTrue(first.loop_video);
        assertEquals("streaming", first.loading_type);
        CrossElementVariant second = one.variants.get(1);
        assertEquals(70, second.roll_out);
        // The second variant gives only app_link and roll_out, so image_link stays empty and
        // loading_type stays "cached".
        assertEquals("", second.image_link);
        assertEquals("cached", second.loading_type);
        assertEquals("Two", data.cross_items.get(1).app_name);
    }

    @Test
    public void configWithoutValidItemsIsNotInitial() throws Exception {
        // The only item lacks a bundle_id, so the config is not initial, yet the top-level type is
        // still read.
        InHouseCrossData missingKey = new InHouseCrossData(new JSONObject("{\"type\":\"loop\","
                + "\"cross_items\":[{\"app_name\":\"One\",\"variants\":[{\"app_link\":\"http://a/1\"}]}]}"));
        assertFalse(missingKey.isInitial);
        assertEquals("loop", missingKey.type);

        // An empty cross_items list also leaves the config not initial.
        assertFalse(new InHouseCrossData(new JSONObject("{\"cross_items\":[]}")).isInitial);
    }
}
