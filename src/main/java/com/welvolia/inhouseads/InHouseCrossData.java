/*
 * Holds the cross-promotion settings read from one JSON object. Each scalar field has a default
 * and is replaced only when its key is present. cross_items collects the promoted apps together
 * with their creative variants. isInitial turns true only when the whole object parses and yields
 * at least one item, so callers can tell a usable configuration from a default or partly parsed
 * one.
 */
package com.welvolia.inhouseads;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InHouseCrossData {
    /**
     * Stays false for the no-argument constructor, for any parse that throws, and for an empty
     * cross_items array.
     */
    public boolean isInitial = false;
    public String region = "";
    public String type ="Loop";
    public float screen_ratio = 1.0f;
    public float video_screen_ratio = 0.5f;
    public ArrayList<CrossElement> cross_items = new ArrayList<CrossElement>();
    public boolean alway_tracking =  false;
    public int loading_type = 0;
    public  boolean loop_video = false;
    public float time_wait_ads = 10;
    public float time_wait_video = 5;
    public float time_delay_show = 0;
    public String server_link = "https://ads-backend.example/";
    public float roll_out = 100;
    public float caps = 0;
    public String caps_type = "session";
    public int index_update = 0;
    public boolean is_auto_close = true;
    public static final String TAG = "AmaCP";

    public InHouseCrossData() {
    }

    /**
     * Scalar keys are optional. cross_items, each item's app_name, bundle_id and variants, and
     * each variant's app_link are read with get methods that throw JSONException when missing or
     * not convertible. A throw ends the parse: fields already read keep their new values, items
     * already added stay in cross_items, and isInitial stays false.
     */
    public InHouseCrossData(JSONObject json) {
        //parse json
        try {
            // has checks only for presence, so a present key whose value cannot be converted still
            // throws and stops the parse at that point.
            if(json.has("type"))
                type = json.getString("type");
            if(json.has("screen_ratio"))
                screen_ratio = (float)json.getDouble("screen_ratio");
            if(json.has("video_screen_ratio"))
                video_screen_ratio = (float)json.getDouble("video_screen_ratio");

            if(json.has("alway_tracking"))
                alway_tracking = json.getBoolean("alway_tracking");
            if(json.has("loading_type"))
                loading_type =  json.getInt("loading_type");
            if(json.has("loop_video"))
                loop_video = json.getBoolean("loop_video");
            if(json.has("time_wait_ads"))
                time_wait_ads = (float)json.getDouble("time_wait_ads");
            if(json.has("time_wait_video"))
                time_wait_video = (float)json.getDouble("time_wait_video");
            if(json.has("time_delay_show"))
                time_delay_show = (float)json.getDouble("time_delay_show");

            if(json.has("server_link"))
                server_link = json.getString("server_link");
            if(json.has("region"))
                region = json.getString("region");
            if(json.has("roll_out"))
                roll_out = (float)json.getDouble("roll_out");
            if(json.has("caps"))
                caps = (float)json.getDouble("caps");
            if(json.has("caps_type"))
                caps_type = json.getString("caps_type");
            if(json.has("index_update"))
                index_update = json.getInt("index_update");
            if(json.has("is_auto_close"))
                is_auto_close = json.getBoolean("is_auto_close");

            // A fresh list replaces the default, and items are appended in JSON order. Repeated
            // entries are kept as separate items, not merged.
            cross_items = new ArrayList<CrossElement>();
            JSONArray arrayItem =json.getJSONArray("cross_items");
            if (arrayItem != null) {
                for (int k = 0; k < arrayItem.length(); k++) {
                    JSONObject aItemAds = arrayItem.getJSONObject(k);
                    if(aItemAds != null) {
                        CrossElement crossE = new CrossElement();
                        crossE.app_name = aItemAds.getString("app_name");
                        crossE.bundle_id = aItemAds.getString("bundle_id");

                        JSONArray arrayCreative =aItemAds.getJSONArray("variants");
                        crossE.variants = new ArrayList<CrossElementVariant>();
                        // Optional variant keys that are absent leave the variant's own starting
                        // values in place. Only app_link must be present.
                        for (int x = 0; x < arrayCreative.length(); x++) {
                            JSONObject creative = arrayCreative.getJSONObject(x);
                            CrossElementVariant variant = new CrossElementVariant();
                            variant.app_link = creative.getString("app_link");
                            if(creative.has("image_link"))
                                variant.image_link = creative.getString("image_link");
                            if(creative.has("video_link"))
                                variant.video_link = creative.getString("video_link");
                            if(creative.has("icon_link"))
                                variant.icon_link = creative.getString("icon_link");
                            if(creative.has("market_link"))
                                variant.market_link = creative.getString("market_link");
                            if(creative.has("loop_video"))
                                variant.loop_video = creative.getBoolean("loop_video");
                            if(creative.has("vleft"))
                                variant.vleft = creative.getInt("vleft");
                            if(creative.has("vtop"))
                                variant.vtop =  creative.getInt("vtop");
                            if(creative.has("vright"))
                                variant.vright =  creative.getInt("vright");
                            if(creative.has("vbottom"))
                                variant.vbottom =  creative.getInt("vbottom");
                            if(creative.has("close_location"))
                                variant.close_location =  creative.getString("close_location");
                            if(creative.has("roll_out"))
                                variant.roll_out = creative.getInt("roll_out");
                            if(creative.has("loading_type"))
                                variant.loading_type =  creative.getString("loading_type");
                            crossE.variants.add(variant);
                        }
                        cross_items.add(crossE);
                    }
                }
            }

            // Reached only when every item and variant parsed without a throw.
            if(cross_items.size() > 0 )
                isInitial = true;

        }
        catch (JSONException ex)
        {
            // Only JSONException is caught here; a null json would raise NullPointerException at
            // the first has call.
            Log.e(TAG, "InHouseCrossData: parse json error:"+ ex.getMessage());
        }
    }
}
