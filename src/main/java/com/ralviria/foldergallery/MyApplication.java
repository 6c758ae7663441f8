/*
 * A process-wide singleton that the adapters reach through getInstance once onCreate has run.
 * loadAllAlbums fills allAlbums from MediaStore and picks the current album. The grid then reads
 * that album's live list. Taps move ImageItem objects into the selection, and each one's
 * selectionCount is kept equal to its number of entries. Thumbnails are decoded on demand and
 * cached by file path.
 */
package com.ralviria.foldergallery;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.files.storage.AppFolders;
import com.ralviria.foldergallery.data.ImageItem;
import com.ralviria.foldergallery.data.MusicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds what the screens share: the device's albums, the album being shown, the pictures picked
 * for the video, their thumbnails, the chosen music and the screen that follows the video's
 * progress.
 */
public class MyApplication extends Application {
    private static final int THUMBNAIL_SIZE = 256;
    private static MyApplication instance;
    // Album name -> its pictures, newest first; null until loadAllAlbums runs.
    public LinkedHashMap<String, ArrayList<ImageItem>> allAlbums;
    /**
     * Keyed by file path; nothing in this class removes entries.
     */
    public HashMap<String, Bitmap> cachedImages = new HashMap<>();
    private ArrayList<ImageItem> selectedImages = new ArrayList<>();
    private String currentAlbum;
    private MusicData musicData;
    private VideoProgressListener progressListener;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppFolders.init(this);
    }

    /**
     * Groups the pictures that MediaStore lists by their folder; the first album becomes the
     * current one.
     */
    public void loadAllAlbums() {
        // A fresh map on every call, so ImageItems from an earlier load are no longer reached from
        // allAlbums, though the selection may still hold them.
        allAlbums = new LinkedHashMap<>();
        String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // LinkedHashMap keeps first-put order, so with this sort the albums follow the date of
        // their newest picture.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // Without a cursor the map stays empty and currentAlbum becomes null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Index 1 is BUCKET_DISPLAY_NAME and index 0 is DATA, following the order of
                // projection.
                String album = cursor.getString(1);
                if (!allAlbums.containsKey(album)) {
                    allAlbums.put(album, new ArrayList<ImageItem>());
                }
                allAlbums.get(album).add(new ImageItem(cursor.getString(0)));
            }
            cursor.close();
        }
        // The first key is the album holding the newest picture on the device.
        currentAlbum = allAlbums.isEmpty() ? null : allAlbums.keySet().iterator().next();
    }

    public void setCurrentAlbum(String album) {
        currentAlbum = album;
    }

    public ArrayList<ImageItem> getCurrentAlbumImages() {
        // Gives the live list from allAlbums, or a new empty list before loading or for an unknown
        // album, so callers never get null.
        ArrayList<ImageItem> images = allAlbums == null ? null : allAlbums.get(currentAlbum);
        return images == null ? new ArrayList<ImageItem>() : images;
    }

    /**
     * A picture's thumbnail, decoded once at about THUMBNAIL_SIZE pixels and then kept in
     * cachedImages.
     */
    public Bitmap getThumbnail(String path) {
        Bitmap thumbnail = cachedImages.get(path);
        if (thumbnail == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            // Doubles the sample size while both halved sides stay at least THUMBNAIL_SIZE. A
            // 4000x3000 picture stops at 8 (500x375), since 16 would give 250 wide.
            while (options.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE && options.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // An undecodable file gives null; that null is cached but reads as a miss, so the
            // decode is tried again next call.
            thumbnail = BitmapFactory.decodeFile(path, options);
            cachedImages.put(path, thumbnail);
        }
        return thumbnail;
    }

    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    public void setSelectedImages(ArrayList<ImageItem> images) {
        // Replaces the list as given; no selectionCount is adjusted here.
        selectedImages = images;
    }

    /**
     * A picture may be picked more than once; its selectionCount counts its entries.
     */
    public void addSelectedImage(ImageItem image) {
        selectedImages.add(image);
        image.selectionCount++;
    }

    public void removeSelectedImage(int index) {
        ImageItem image = selectedImages.remove(index);
        if (image.selectionCount > 0) {
            image.selectionCount--;
        }
    }

    public void resetSelection() {
        // Counts are zeroed before the clear, since afterwards the items are no longer reachable
        // from the selection.
        for (ImageItem image : selectedImages) {
            image.selectionCount = 0;
        }
        selectedImages.clear();
    }

    public MusicData getMusicData() {
        return musicData;
    }

    public void setMusicData(MusicData musicData) {
        this.musicData = musicData;
    }

    public VideoProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(VideoProgressListener listener) {
        progressListener = listener;
    }
}
