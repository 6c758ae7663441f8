/*
 * Builds two File paths under the app's external files directory at startup and wraps File.delete.
 * Nothing here creates the directories, and deleteFile returns false when nothing was removed.
 */
package com.files.storage;

import android.content.Context;

import java.io.File;

/**
 * The app's folders on external storage: audioDir holds the chosen music, trimDir the clips cut
 * from songs. MyApplication sets them when the app starts.
 */
public class AppFolders {
    public static File audioDir;
    public static File trimDir;

    public static void init(Context context) {
        File root = context.getExternalFilesDir(null);
        audioDir = new File(root, "audio");
        trimDir = new File(root, "trim");
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
