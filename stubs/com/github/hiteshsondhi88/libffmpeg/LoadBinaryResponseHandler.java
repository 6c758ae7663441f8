/*
 * Replacement for com.writingminds:FFmpegAndroid, whose ffmpeg programs are Android builds that
 * can't run on this host: it runs Debian's ffmpeg program instead.
 */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Only onSuccess exists here, unlike the library's handler, which also has onStart, onFailure and
 * onFinish.
 */
public class LoadBinaryResponseHandler {
    /**
     * Called on the main thread once ffmpeg is found to run.
     */
    public void onSuccess() {
    }
}
