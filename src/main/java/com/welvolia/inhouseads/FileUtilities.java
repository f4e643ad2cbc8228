/*
 * Keeps downloaded files in an "AmaCP" folder inside the app's private files directory. Callers
 * build names and paths here, check whether a file exists and write bytes to it. Every check and
 * every write first creates the folder if it is missing.
 */
package com.welvolia.inhouseads;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtilities {
    public static final String TAG = "AmaCP";
    public static String GetVideoCacheFile()
    {
        return "ama_cp_video";

    }
    public static String GetFileNameFromURL(String url)
    {
        return url.substring(url.lastIndexOf('/') + 1, url.length());

    }
    public static String GetFullLocalPathLink(Context context,String filename)
    {
        return context.getFilesDir().getPath() + "/AmaCP/"+filename;
    }
    /**
     * Creates the folder before checking, so even a pure existence check leaves the AmaCP
     * directory in place.
     */
    public static boolean  CheckFileExist(Context context,String filename)
    {
        MakeSureDirectoryExists(context);
        String FilePath = context.getFilesDir().getPath() +"/AmaCP/";
        File file = new File(FilePath,filename);
        return file.exists();
    }
    /**
     * Returns true after the bytes are written, or false when opening or writing throws an
     * IOException. The finally block closes the stream even when the write fails.
     */
    public static boolean SaveFile(Context context,String filename,byte[] content)
    {
        boolean result = true;
        try {
            MakeSureDirectoryExists(context);
            String FilePath = context.getFilesDir().getPath() +"/AmaCP/";
            Log.d(FileUtilities.TAG,"SaveFile->FilePath:"+FilePath);
            File file = new File(FilePath,filename);
            // Deleting first means the append-mode stream below starts from an empty file, so the
            // call replaces old content rather than extending it.
            if(file.exists())
                file.delete();
            FileOutputStream outStream = new FileOutputStream(file,true);
            try {
                outStream.write(content);
                outStream.flush();
            }
            finally {
                outStream.close();
            }
        }
        catch (FileNotFoundException ex)
        {
            Log.d(FileUtilities.TAG,"FileNotFoundException:"+ex.getMessage());
            result = false;
        }
        catch (IOException ex)
        {
            Log.d(FileUtilities.TAG,"IOException:"+ex.getMessage());
            result = false;
        }
        return result;
    }
    /**
     * Creates only the single AmaCP level beneath getFilesDir, so nested subfolders are never made
     * here.
     */
    public static void MakeSureDirectoryExists(Context context)
    {
        File folder = new File(context.getFilesDir(), "AmaCP");
        if (!folder.exists()) {
            folder.mkdir();
        }
    }
}
