/*
 * The title comes from AudioUtils.getMetadata, which gives null for an unreadable file. A null or
 * empty title falls back to the path's last segment, such as "song.mp3".
 */
package com.ralviria.foldergallery.activity;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.ralviria.foldergallery.events.AudioUtils;

import java.io.File;

/**
 * What SongEditActivity shows of an audio file: its title from the file's metadata, else the
 * file's name.
 */
public class AudioFileInfo {
    public String title;

    public AudioFileInfo(Context context, String path) {
        title = AudioUtils.getMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = new File(path).getName();
        }
    }
}
