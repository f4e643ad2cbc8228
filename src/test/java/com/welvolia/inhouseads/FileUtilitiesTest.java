/*
 * Checks FileUtilities against the Robolectric app's files directory: a file name taken from a
 * URL, saving into the AmaCP folder, existence checks and full-path building. Saving a shorter
 * array under the same name shows that a save replaces the whole content and leaves none of the
 * old bytes.
 */
package com.welvolia.inhouseads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilitiesTest {
    @Test
    public void savesFindsAndNamesFilesInTheAmaCPFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The name is the URL's last path segment, so ".../media/ad.png" gives "ad.png".
        String name = FileUtilities.GetFileNameFromURL("http://127.0.0.1/media/ad.png");
        assertEquals("ad.png", name);
        // Every test starts with a fresh app, so nothing is saved yet.
        assertFalse(FileUtilities.CheckFileExist(context, name));

        assertTrue(FileUtilities.SaveFile(context, name, new byte[]{1, 2, 3, 4}));
        assertTrue(FileUtilities.SaveFile(context, name, new byte[]{5}));

        assertTrue(FileUtilities.CheckFileExist(context, name));
        String path = FileUtilities.GetFullLocalPathLink(context, name);
        // The full path is the files directory, then AmaCP, then the name.
        assertEquals(new File(context.getFilesDir(), "AmaCP/ad.png").getPath(), path);
        assertArrayEquals(new byte[]{5}, Files.readAllBytes(new File(path).toPath()));
    }
}
