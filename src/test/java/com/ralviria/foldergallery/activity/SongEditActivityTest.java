/*
 * Runs SongEditActivity under Robolectric against audio rows in TestMediaProvider. The rows point
 * at real tone files made by the host's ffmpeg, and their lengths are fed to the shadow media
 * player and metadata reader. The tests check which rows are listed and how, moving between songs,
 * the play icon, trimming a range through the ffmpeg wrapper, and what back does with the audio
 * folder. Each trim's outcome is read from the EventBus "MUSIC" entry: setUp puts -1,
 * addMusicAndWait polls until it changes, the tests expect 1 after a good cut and 0 after a failed
 * one, and ffprobe then inspects the written clip.
 */
package com.ralviria.foldergallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.files.storage.AppFolders;
import com.ralviria.foldergallery.MyApplication;
import com.ralviria.foldergallery.TestMediaProvider;
import com.ralviria.foldergallery.events.EventBus;
import com.ralviria.foldergallery.pro.R;
import com.ralviria.foldergallery.view.RangeSeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SongEditActivityTest {
    /**
     * Holds the generated tones and the deliberately broken file for the current test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MyApplication app;

    @Before
    public void setUp() {
        app = MyApplication.getInstance();
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // LoadSongsTask's query runs at once; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // -1 marks that no ffmpeg run has reported yet. The poll in addMusicAndWait and the check
        // after a refused range both rely on this value.
        EventBus.getInstance().put("MUSIC", -1);
    }

    /**
     * stderr is merged into stdout, so any ffmpeg or ffprobe error text becomes the assertion
     * message when the exit code is not 0. All output is read before waitFor, so the child can't
     * stall on a full pipe.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** A sine tone of the given length made by ffmpeg, in the format its name gives. */
    private File tone(String name, int seconds) throws Exception {
        File file = new File(folder.getRoot(), name);
        // lavfi's sine source makes a 440 Hz tone, written mono at 32 kb/s in the container chosen
        // by the file extension. The copy check in addMusicCutsTheRange expects exactly that 32000
        // bit rate.
        run("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-ac", "1", "-b:a", "32k", file.getPath());
        return file;
    }

    /**
     * Lists the file in MediaStore under title, with the duration column given (null: none), and
     * lets the player and the metadata reader see it as lasting fileMs.
     */
    private void addSong(String title, File file, Long duration, int isMusic, int fileMs) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", file.getPath());
        // A null Long leaves the duration column empty, as with "Alpha" in the first test, so its
        // length must come from the metadata reader.
        values.put("duration", duration);
        values.put("is_music", isMusic);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // With fileMs 0 nothing is registered for the path, so neither the player nor the metadata
        // reader knows a length for it.
        if (fileMs > 0) {
            // The MediaInfo gives fileMs as the duration and 0 as the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(fileMs, 0));
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(fileMs));
        }
    }

    private ActivityController<SongEditActivity> start() {
        ActivityController<SongEditActivity> controller = Robolectric.buildActivity(SongEditActivity.class).setup();
        // Lets the song list's result, delivered through the main looper, reach the adapter before
        // the test looks at the rows.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void tapSong(Activity activity, int position) {
        ((RecyclerView) activity.findViewById(R.id.rvMusicList)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int playIcon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_play)).getDrawable()).getCreatedFromResId();
    }

    /** Taps "add music" and waits until ffmpeg's run has been reported. */
    private static void addMusicAndWait(Activity activity) throws InterruptedException {
        click(activity, R.id.tv_add_music);
        // Polls for at most 200 × 50 ms, about 10 s. The sleep gives ffmpeg time to run, and the
        // idle delivers its callbacks. If the value never changes, the loop just ends and the
        // test's own assertions fail.
        for (int i = 0; i < 200 && EventBus.getInstance().get("MUSIC", Integer.class, 0) == -1; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static String probe(File file, String entry) throws Exception {
        // nw=1:nk=1 prints only the bare value, without section wrappers or key names, so the
        // trimmed output can be compared or parsed directly.
        return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", file.getPath()).trim();
    }

    @Test
    public void songsComeFromMediaStoreWithTitleAndLengthAndTheFirstIsSelected() throws Exception {
        File alpha = tone("a.mp3", 1), beta = tone("b.mp3", 1);
        // Rows are inserted Beta first, yet Alpha is listed first. "Ringtone" (is_music 0) and
        // "Silent" (duration 0) are left out, so only two rows remain.
        addSong("Beta", beta, 215000L, 1, 215000);
        addSong("Alpha", alpha, null, 1, 3000);
        addSong("Ringtone", tone("r.mp3", 1), 1000L, 0, 1000);
        addSong("Silent", tone("s.mp3", 1), 0L, 1, 0);
        ShadowMediaMetadataRetriever.addMetadata(alpha.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Alpha (tagged)");

        SongEditActivity activity = start().get();

        RecyclerView list = activity.findViewById(R.id.rvMusicList);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView, second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Alpha", text(first.findViewById(R.id.tv_name_song)));
        // Alpha's empty duration column gives way to the 3000 ms known to the metadata reader,
        // shown as 0:03. Beta's 215000 ms is 215 s, which is 3 min 35 s, shown as 3:35.
        assertEquals("0:03", text(first.findViewById(R.id.tv_time)));
        assertEquals("Beta", text(second.findViewById(R.id.tv_name_song)));
        assertEquals("3:35", text(second.findViewById(R.id.tv_time)));
        // The list row shows the MediaStore title, while the header shows the title tag from the
        // metadata reader. The first song is selected, with its range ending at 3000.
        assertEquals("Alpha (tagged)", text(activity.findViewById(R.id.tv_name_song)));
        assertEquals(Integer.valueOf(3000), ((RangeSeekBar) activity.findViewById(R.id.rangeSeekbar)).getSelectedMaxValue());
    }

    @Test
    public void withNoSongsAToastShowsAndAddMusicCloses() {
        SongEditActivity activity = start().get();

        // With no songs a toast shows, and add music then just closes the screen.
        assertEquals(activity.getString(R.string.no_music), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        click(activity, R.id.tv_add_music);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void songsAreSelectedByTapAndStepsWithTheirWholeRangeAndPlayTogglesPause() throws Exception {
        addSong("Alpha", tone("a.mp3", 1), 3000L, 1, 3000);
        addSong("Beta", tone("b.mp3", 1), 4000L, 1, 4000);
        addSong("Gamma", tone("c.mp3", 1), 5000L, 1, 5000);
        SongEditActivity activity = start().get();
        RangeSeekBar range = activity.findViewById(R.id.rangeSeekbar);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, playIcon(activity));

        // Dragging the start thumb to the middle of the bar selects a later start.
        long now = SystemClock.uptimeMillis();
        // The start thumb is pressed at x 0 and dropped at half the width. On Alpha's 0 to 3000
        // range this gives about 1500, and the 100 ms tolerance allows for the bar's padding.
        float y = range.getHeight() / 2f;
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, range.getWidth() / 2f, y, 0));
        assertEquals(1500, range.getSelectedMinValue(), 100);

        // Tapping a row starts playback (pause icon) and resets the range to that song's whole
        // length, here 0 to 4000, undoing the earlier drag.
        tapSong(activity, 1);

        assertEquals("Beta", text(activity.findViewById(R.id.tv_name_song)));
        assertEquals(Integer.valueOf(0), range.getSelectedMinValue());
        assertEquals(Integer.valueOf(4000), range.getSelectedMaxValue());
        assertEquals(R.drawable.ic_pause_black_24dp, playIcon(activity));

        click(activity, R.id.iv_play);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, playIcon(activity));
        click(activity, R.id.iv_play);
        assertEquals(R.drawable.ic_pause_black_24dp, playIcon(activity));

        // From Beta the first next goes to Gamma, and the second stays on Gamma, the last song.
        // Below, three previous steps go Beta, Alpha and then stay on Alpha, so both ends stop
        // rather than wrap.
        click(activity, R.id.iv_next);
        click(activity, R.id.iv_next);
        assertEquals("Gamma", text(activity.findViewById(R.id.tv_name_song)));
        assertEquals(Integer.valueOf(5000), range.getSelectedMaxValue());

        for (int i = 0; i < 3; i++) {
            click(activity, R.id.iv_previous);
        }
        assertEquals("Alpha", text(activity.findViewById(R.id.tv_name_song)));
        assertEquals(Integer.valueOf(3000), range.getSelectedMaxValue());
    }

    @Test
    public void aSongThatCannotBeOpenedGivesWayToTheNextAndOnTheLastNothingPlays() throws Exception {
        File beta = tone("b.mp3", 1), omega = tone("o.mp3", 1);
        addSong("Alpha", tone("a.mp3", 1), 3000L, 1, 3000);
        addSong("Beta", beta, 3000L, 1, 3000);
        addSong("Gamma", tone("c.mp3", 1), 3000L, 1, 3000);
        addSong("Omega", omega, 3000L, 1, 3000);
        // Opening Beta or Omega throws, so tapping Beta must move on to Gamma and play it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(beta.getPath()), new IOException("unreadable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(omega.getPath()), new IOException("unreadable"));
        // As on a device, a player refuses a call that its state does not allow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ActivityController<SongEditActivity> controller = start();
        SongEditActivity activity = controller.get();

        tapSong(activity, 1);

        assertEquals("Gamma", text(activity.findViewById(R.id.tv_name_song)));
        assertEquals(R.drawable.ic_pause_black_24dp, playIcon(activity));

        // The range end is checked once a second, however many times a song was started.
        tapSong(activity, 2);
        tapSong(activity, 0);
        // The log is cleared only after the three song starts, so the one-second idle counts just
        // the messages logged under "hhhhhh" in that second.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowLog.getLogsForTag("hhhhhh").size());

        // Omega fails and has no song after it, so its name is still shown but the icon stays on
        // play.
        tapSong(activity, 3);

        assertEquals("Omega", text(activity.findViewById(R.id.tv_name_song)));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, playIcon(activity));

        controller.pause().stop().destroy();
        idle();
        // After destroy nothing may remain scheduled on the main looper, so the periodic range
        // check must have been removed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void addMusicCutsTheRangeWithFfmpegCopyingMp3AndReencodingWav() throws Exception {
        addSong("Alpha", tone("a.wav", 3), 3000L, 1, 3000);
        addSong("Beta", tone("b.mp3", 4), 4000L, 1, 4000);
        // Both runs write their clip to this same file in AppFolders.trimDir; the second run
        // overwrites the first.
        File clip = new File(AppFolders.trimDir, "temp1.mp3");

        SongEditActivity mp3 = start().get();
        // Beta, the 4-second mp3, is cut from 1500 to 3900 ms.
        tapSong(mp3, 1);
        RangeSeekBar range = mp3.findViewById(R.id.rangeSeekbar);
        range.setSelectedMinValue(1500);
        range.setSelectedMaxValue(3900);
        addMusicAndWait(mp3);

        // -ss 1 -t 2, stream-copied: the source's 32 kb/s stay.
        assertEquals(2.0, Double.parseDouble(probe(clip, "format=duration")), 0.1);
        assertEquals("32000", probe(clip, "stream=bit_rate"));
        assertEquals(Integer.valueOf(1), EventBus.getInstance().get("MUSIC", Integer.class, 0));
        assertEquals(clip.getPath(), app.getMusicData().getPath());
        assertTrue(mp3.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mp3).getResultCode());
        // The new clip must also have been entered into MediaStore as exactly one audio row.
        try (Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{clip.getPath()}, null)) {
            assertEquals(1, row.getCount());
        }

        // The entry is reset, so the poll waits for the second run's own report rather than
        // returning on the first run's 1.
        EventBus.getInstance().put("MUSIC", -1);
        // The new activity selects Alpha, the wav, with its whole 0 to 3000 range. That gives a
        // 3-second clip re-encoded to mp3, so the bit rate no longer matches the source's 32000.
        SongEditActivity wav = start().get();
        addMusicAndWait(wav);

        assertEquals(3.0, Double.parseDouble(probe(clip, "format=duration")), 0.1);
        assertEquals("mp3", probe(clip, "stream=codec_name"));
        assertNotEquals("32000", probe(clip, "stream=bit_rate"));
        assertTrue(wav.isFinishing());
    }

    @Test
    public void addMusicRefusesFlacAndRangesUnderASecondAndReportsAFailedCut() throws Exception {
        addSong("Alpha", tone("a.flac", 3), 3000L, 1, 3000);
        File broken = new File(folder.getRoot(), "broken.mp3");
        Files.write(broken.toPath(), "not audio".getBytes(StandardCharsets.UTF_8));
        addSong("Beta", broken, 3000L, 1, 3000);
        addSong("Gamma", tone("c.mp3", 3), 3000L, 1, 3000);
        SongEditActivity activity = start().get();

        // Alpha, the flac, is selected first, and add music refuses it with a toast.
        click(activity, R.id.tv_add_music);
        assertEquals(activity.getString(R.string.not_support_this_file), ShadowToast.getTextOfLatestToast());

        tapSong(activity, 2);
        RangeSeekBar range = activity.findViewById(R.id.rangeSeekbar);
        range.setSelectedMinValue(1500);
        // 1999 − 1500 = 499 ms, under a second. The cut is refused before any run, so the entry
        // stays at -1.
        range.setSelectedMaxValue(1999);
        click(activity, R.id.tv_add_music);
        assertEquals(activity.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(-1), EventBus.getInstance().get("MUSIC", Integer.class, 0));

        // Beta's file holds plain text, so ffmpeg fails. The entry becomes 0, a toast asks for
        // another file, and the screen stays open.
        tapSong(activity, 1);
        addMusicAndWait(activity);

        assertEquals(Integer.valueOf(0), EventBus.getInstance().get("MUSIC", Integer.class, 0));
        assertEquals(activity.getString(R.string.choose_other_file), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAfterANewClipMovesItOverTheOldAudioAndOtherwiseLeavesIt() throws Exception {
        // The folder is created first because the two files are written straight into it.
        AppFolders.audioDir.mkdirs();
        File audio = new File(AppFolders.audioDir, "audio.mp3"), audio1 = new File(AppFolders.audioDir, "audio1.mp3");
        Files.write(audio.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(audio1.toPath(), "new".getBytes(StandardCharsets.UTF_8));

        // With MUSIC at 0, back leaves audio.mp3 as it was. With 1, back replaces audio.mp3 with
        // audio1.mp3's content and removes audio1.mp3. No songs are listed in either case.
        EventBus.getInstance().put("MUSIC", 0);
        SongEditActivity kept = start().get();
        kept.onBackPressed();
        assertTrue(kept.isFinishing());
        assertEquals("old", new String(Files.readAllBytes(audio.toPath()), StandardCharsets.UTF_8));

        EventBus.getInstance().put("MUSIC", 1);
        start().get().onBackPressed();
        assertEquals("new", new String(Files.readAllBytes(audio.toPath()), StandardCharsets.UTF_8));
        assertFalse(audio1.exists());
    }

    @Test
    public void pausingTheScreenPausesPlayback() throws Exception {
        addSong("Alpha", tone("a.mp3", 1), 3000L, 1, 3000);
        ActivityController<SongEditActivity> controller = start();
        // Tapping play on the selected first song starts it. Pausing the activity must then stop
        // playback and bring back the play icon.
        click(controller.get(), R.id.iv_play);
        assertEquals(R.drawable.ic_pause_black_24dp, playIcon(controller.get()));

        controller.pause();

        assertEquals(R.drawable.ic_play_arrow_black_24dp, playIcon(controller.get()));
    }
}
