/*
 * Replacement for com.writingminds:FFmpegAndroid, whose ffmpeg programs are Android builds that
 * can't run on this host: it runs Debian's ffmpeg program instead.
 */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * The callbacks of one ffmpeg run, all on the main thread: onStart, onProgress for each line that
 * ffmpeg prints, then onSuccess or onFailure with all it printed, then onFinish.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
