/*
 * Reads audio metadata through MediaMetadataRetriever, turns the duration into whole milliseconds,
 * and formats it as minutes and seconds.
 */
package com.ralviria.foldergallery.events;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Locale;

public class AudioUtils {

    /**
     * Returns the value of one metadata key of the file, or null when the file has none or can't
     * be read.
     */
    public static String getMetadata(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(key);
        } catch (IllegalArgumentException exception) {
            return null;
        } finally {
            try {
                // Runs on both the return path and the failure path, so each call frees its
                // retriever.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The file's duration in milliseconds, 0 when its metadata has none.
     */
    public static int getDuration(String path) {
        String duration = getMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Parsed as an int, which holds durations up to about 24 days.
        return duration == null ? 0 : Integer.parseInt(duration);
    }

    /**
     * Milliseconds as m:ss, for example 215000 gives "3:35".
     */
    public static String formatDuration(long ms) {
        // Minutes are not wrapped into hours: 3725000 gives "62:05". Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
