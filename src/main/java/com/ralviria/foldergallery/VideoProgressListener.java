/*
 * Callbacks for the two progress stages and the finished video's path.
 */
package com.ralviria.foldergallery;

/**
 * Receives the progress of the video being made. MyApplication holds the screen that resumed last.
 */
public interface VideoProgressListener {
    void onVideoCreated(String path);

    void onFirstStageProgress(float progress);

    void onSecondStageProgress(float progress);
}
