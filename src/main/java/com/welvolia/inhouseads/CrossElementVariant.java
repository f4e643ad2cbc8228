/*
 * Per-creative settings: media links, video margins, close button side, a roll-out weight and the
 * loading mode.
 */
package com.welvolia.inhouseads;

/**
 * One creative of a CrossElement. Every field keeps its default when its key is absent.
 */
class CrossElementVariant {
    public String app_link = "";
    public String image_link = "";
    public String video_link = "";
    public String icon_link = "";
    public String market_link = "";
    public boolean loop_video = false;
    public int vleft = 0;
    public int vtop = 0;
    public int vright = 0;
    public int vbottom = 0;
    public String close_location = "";
    /**
     * This is the weight among the app's variants. The plug-in test gives one variant 0 here and
     * expects its sibling to be shown.
     */
    public int roll_out = 100;
    /**
     * With "streaming", the remote links go to the ad screen as they are, and nothing is
     * downloaded.
     */
    public String loading_type = "cached";
}
