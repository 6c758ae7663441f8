/*
 * Holds one song's id, title, file path and duration. Path and duration can be changed after
 * creation, while id and title stay as given; MyApplication keeps the chosen one.
 */
package com.ralviria.foldergallery.data;

public class MusicData {
    private String id;
    private String title;
    private String path;
    private long duration;

    public MusicData(String id, String title, String path, long duration) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
