/*
 * Replacement for com.writingminds:FFmpegAndroid, whose ffmpeg programs are Android builds that
 * can't run on this host: it runs Debian's ffmpeg program instead.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
