/*
 * Callback with the chosen song's index; its Void return can only be null.
 */
package com.ralviria.foldergallery.adapter;

public interface SongSelectListener {
    Void onSongSelected(int songIndex);
}
