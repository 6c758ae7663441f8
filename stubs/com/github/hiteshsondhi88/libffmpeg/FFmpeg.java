/*
 * Replacement for com.writingminds:FFmpegAndroid, whose ffmpeg programs are Android builds that
 * can't run on this host: it runs Debian's ffmpeg program instead.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs the host's ffmpeg as a child process, not a bundled binary. One shared instance and a
 * volatile flag allow one execute at a time.
 */
public class FFmpeg {
    private static final FFmpeg instance = new FFmpeg();
    private volatile boolean running;

    /**
     * The context is ignored here, while the library uses it to find its copied binary.
     */
    public static FFmpeg getInstance(Context context) {
        return instance;
    }

    /**
     * Checks that the ffmpeg program runs here.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // The library copies its binary in a background task. This stub instead blocks the caller
        // until ffmpeg -version ends, and then calls onSuccess on the calling thread.
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            while (process.getInputStream().read() != -1) {
            }
            if (process.waitFor() != 0) {
                throw new FFmpegNotSupportedException("ffmpeg -version exited with " + process.exitValue());
            }
        } catch (IOException | InterruptedException exception) {
            throw new FFmpegNotSupportedException("ffmpeg can't run: " + exception);
        }
        handler.onSuccess();
    }

    /**
     * Runs ffmpeg with the given arguments on a thread of its own; one run at a time. -nostdin
     * keeps ffmpeg from waiting for a key press.
     */
    public void execute(String[] command, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running");
        }
        running = true;
        final Handler mainThread = new Handler(Looper.getMainLooper());
        final ArrayList<String> arguments = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        arguments.addAll(Arrays.asList(command));
        handler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException exception) {
                    output.append(exception);
                    success = false;
                }
                running = false;
                final boolean succeeded = success;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
