/*
 * Starts InHouseAdsActivity with a data string like the one the plug-in builds, and checks what
 * the screen shows. The fields are separated by semicolons: the link opened on click, the video
 * path, the image path, the icon path, the close location, the video margins, the loading type and
 * the loop mode. image() writes a decodable PNG into AmaCP so the image fields point at real
 * files. open() keeps the controller, so a test can recreate the activity as a rotation would.
 */
package com.welvolia.inhouseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A 720x1280 screen: the ad is 662x1077 with margins 29,101,29,101. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InHouseAdsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a real 4x4 PNG, since PNG ignores the quality argument, and returns its full path for
     * the data string.
     */
    private String image(String name) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        FileUtilities.SaveFile(context, name, png.toByteArray());
        return FileUtilities.GetFullLocalPathLink(context, name);
    }

    private ActivityController<InHouseAdsActivity> controller;

    private InHouseAdsActivity open(String data) {
        Intent intent = new Intent(context, InHouseAdsActivity.class).putExtra("data", data);
        controller = Robolectric.buildActivity(InHouseAdsActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * The cast requires margin-capable layout params on the view; other params would throw
     * ClassCastException.
     */
    private static ViewGroup.MarginLayoutParams margins(View view) {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    @Test
    public void showsImagesVideoAndTopClose() {
        // No file is written at this video path, yet the player is asserted visible. An empty
        // video field, as in the second test, leaves the player invisible instead.
        String video = FileUtilities.GetFullLocalPathLink(context, FileUtilities.GetVideoCacheFile());
        // "top" puts the close button at buttonClose1, and 60,104,30,52 are the video margins
        // before the screen scales them.
        InHouseAdsActivity activity = open("market://details?id=com.one;" + video + ";" + image("ad.png") + ";"
                + image("icon.png") + ";top;60,104,30,52;cached;loop;");

        assertTrue(activity.findViewById(R.id.background).getBackground() instanceof BitmapDrawable);
        View icon = activity.findViewById(R.id.iconarea);
        assertTrue(icon.getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, icon.getVisibility());

        ViewGroup.MarginLayoutParams ad = margins(activity.findViewById(R.id.inhouselayout));
        // The leftover 720 - 662 = 58 is split 29 and 29, and the leftover 1280 - 1077 = 203 gives
        // 101 on each side.
        assertEquals(29, ad.leftMargin);
        assertEquals(101, ad.topMargin);
        assertEquals(29, ad.rightMargin);
        assertEquals(101, ad.bottomMargin);

        View player = activity.findViewById(R.id.player_view);
        ViewGroup.MarginLayoutParams video2 = margins(player);
        // The given margins are not applied as they are: 60,104,30,52 become 66,107,33,53, about
        // 1.1 times wider and about 1.03 times taller.
        assertEquals(66, video2.leftMargin);
        assertEquals(107, video2.topMargin);
        assertEquals(33, video2.rightMargin);
        assertEquals(53, video2.bottomMargin);
        assertEquals(View.VISIBLE, player.getVisibility());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonClose1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonClose2).getVisibility());

        // a rotation recreates the screen with saved state, and it is built again
        activity = controller.recreate().get();
        assertTrue(activity.findViewById(R.id.background).getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonClose1).getVisibility());
    }

    @Test
    public void shortIconLinkKeepsLayoutIconAndBottomClose() {
        // Only ad.png is saved here. The icon field is a bare name, the video field is empty and
        // the close location is "bottom".
        InHouseAdsActivity activity = open("http://127.0.0.1/app;;" + image("ad.png") + ";icon.png;bottom;0,0,0,0;cached;none;");

        View icon = activity.findViewById(R.id.iconarea);
        // The icon view keeps the layout's ColorDrawable because no bitmap was loaded, but it
        // stays visible.
        assertTrue(icon.getBackground() instanceof ColorDrawable);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonClose1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonClose2).getVisibility());
    }
}
