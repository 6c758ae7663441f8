/*
 * Drives ProgressActivity under Robolectric: it feeds stage progress through the listener
 * MyApplication holds, sends the finish broadcast, presses cancel and back, and calls
 * evaluateColor directly. Work the activity posts to the main looper runs only when a test idles
 * the looper, so each step idles before asserting.
 */
package com.ralviria.foldergallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.ralviria.foldergallery.MyApplication;
import com.ralviria.foldergallery.VideoProgressListener;
import com.ralviria.foldergallery.events.EventBus;
import com.ralviria.foldergallery.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {

    private static ProgressActivity start() {
        return Robolectric.buildActivity(ProgressActivity.class).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so posted updates land before the next
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int progress(ProgressActivity activity) {
        return ((CircleProgressBar) activity.findViewById(R.id.iv_progress)).getProgress();
    }

    @Test
    public void theTwoStagesFillTheFirstQuarterThenTheRest() {
        ProgressActivity activity = start();
        VideoProgressListener listener = MyApplication.getInstance().getProgressListener();
        // The started activity must be the listener that MyApplication holds.
        assertSame(activity, listener);

        listener.onFirstStageProgress(50);
        idle();
        // The first stage fills 0 to 25: 50 gives 12.5, shown as 12.
        assertEquals(12, progress(activity));
        listener.onSecondStageProgress(50);
        idle();
        // The second stage fills 25 to 100: 25 + 50 * 0.75 = 62.5, shown as 62.
        assertEquals(62, progress(activity));
    }

    @Test
    public void theFinishBroadcastFillsTheBarAndOpensTheVideoAfterAPause() {
        ProgressActivity activity = start();

        activity.sendBroadcast(new Intent("Finish_create").putExtra("File_path", "/videos/v.mp4"));
        // At 1400 ms the bar is full but no screen has started; by 1500 ms the video screen opens,
        // so the pause lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));

        assertEquals(100, progress(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("EXTRA_FROM_VIDEO", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAsksFirstAndYesStopsTheVideoWhileBackDoesNothing() {
        ProgressActivity activity = start();
        // EventBus outlives each test, so STOP is set to 0 here to tell a later change apart.
        EventBus.getInstance().post("STOP", 0);

        // Back alone must leave the screen open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.iv_cancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The negative button only closes the dialog; STOP stays 0.
        assertEquals(Integer.valueOf(0), EventBus.getInstance().get("STOP", Integer.class, -1));

        activity.findViewById(R.id.iv_cancel).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Integer.valueOf(1), EventBus.getInstance().get("STOP", Integer.class, -1));
        // Yes sets STOP to 1, sends cancel_video as the application's first broadcast, and
        // finishes the screen.
        assertEquals("cancel_video", shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void evaluateColorInterpolatesEachChannel() {
        ProgressActivity activity = start();
        int start = Color.argb(0, 10, 200, 0), end = Color.argb(255, 20, 100, 255);

        assertEquals(start, (int) activity.evaluateColor(0f, start, end));
        assertEquals(end, (int) activity.evaluateColor(1f, start, end));
        // Each channel moves halfway and is truncated: alpha and blue go from 0 to 255 and give
        // 127, red gives 15 and green 150.
        assertEquals(Color.argb(127, 15, 150, 127), (int) activity.evaluateColor(0.5f, start, end));
    }
}
