/*
 * Lets the user pick a track from the device's music index, play a chosen time range of it, and
 * cut that range into a new MP3 with FFmpeg. onCreate builds the views, starts the FFmpeg binary
 * load, and runs LoadSongsTask, which queries MediaStore in the background and then fills the list
 * and sets the range bar on the main thread. List taps and the previous, next and play buttons all
 * go through selectSong and togglePlayback, and a one-second handler loop stops playback at the
 * range end. The save button runs trimAndSave and runFfmpegCommand; on success, onFinish indexes
 * the output, hands the song to the application object, swaps files in the audio folder and
 * finishes with RESULT_OK. musicList, currentIndex, currentSong, mediaPlayer and playing are
 * shared across all these paths.
 */
package com.ralviria.foldergallery.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.files.storage.AppFolders;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.media.audio.AudioSource;
import com.ralviria.foldergallery.MyApplication;
import com.ralviria.foldergallery.adapter.SongSelectListener;
import com.ralviria.foldergallery.data.MusicData;
import com.ralviria.foldergallery.events.AppLog;
import com.ralviria.foldergallery.events.AudioUtils;
import com.ralviria.foldergallery.events.EventBus;
import com.ralviria.foldergallery.pro.R;
import com.ralviria.foldergallery.view.MarkerView;
import com.ralviria.foldergallery.view.RangeSeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class SongEditActivity extends AppCompatActivity implements View.OnClickListener, SongSelectListener {
    /**
     * True while playback counts as running. togglePlayback reads it to choose between pausing and
     * starting, and every stop or pause path sets it back to false.
     */
    boolean playing = false;
    private MediaPlayer mediaPlayer;
    private Toolbar toolbar;
    private FFmpeg ffmpeg;
    private ImageView prevButton, playButton, nextButton;
    private TextView addMusicText, songNameText;
    // "record" marks that no song is selected
    private String sourcePath, tempPath;
    /**
     * Index into musicList of the current song. The previous and next buttons keep it within 0 to
     * size-1, and selectSong clamps values above the last index.
     */
    private int currentIndex;
    /**
     * Length of the last trim in whole seconds, worked out in trimAndSave as end/1000 minus
     * start/1000.
     */
    int clipSeconds;
    /**
     * conversionDone is set only by FFmpeg's onSuccess and read in onFinish. pausedByUser is true
     * only between onPause pausing playback and the next onResume; while it is true, the play
     * button restarts the song.
     */
    private boolean loaded, conversionDone, pausedByUser;
    /**
     * Stays null until LoadSongsTask's background step assigns the query result.
     */
    private ArrayList<MusicData> musicList;
    private MusicData currentSong;
    private RecyclerView musicRecycler;
    private RangeSeekBar rangeSeekBar;
    private ProgressDialog progressDialog;
    private MusicListAdapter musicAdapter;
    /**
     * Absolute path FFmpeg writes to. trimAndSave sets it and the onFinish callback reads it.
     */
    private String outputPath;
    /**
     * Created lazily by togglePlayback. onDestroy clears it so the range-end check stops running.
     */
    private Handler updateHandler;
    private File currentFile;
    private Handler handler;
    private long loadedAt;
    private MediaPlayer backupPlayer;
    private MarkerView waveformMarker;
    private AdView adView;
    private AudioSource audioSource;
    private Uri tempUri;

    /**
     * sourcePath starts at "record", the marker that onCreateOptionsMenu and LoadSongsTask treat
     * as no song selected.
     */
    public SongEditActivity() {
        this.sourcePath = "record";
        this.mediaPlayer = null;
        this.currentIndex = 0;
        this.outputPath = null;
        this.conversionDone = false;
        this.pausedByUser = false;
    }

    /**
     * initLayout must run before loadSongs, because loadSongs installs the toolbar that initViews
     * looks up.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.tempPath = null;
        this.tempUri = null;
        this.backupPlayer = null;
        this.audioSource = null;
        this.handler = new Handler();
        this.initLayout();
        this.loadSongs();
    }

    /**
     * Starts the FFmpeg binary load here, so it is under way before any trim can be requested.
     */
    private void initViews() {
        this.toolbar = this.findViewById(R.id.toolbar);
        this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        this.nextButton = this.findViewById(R.id.iv_next);
        this.playButton = this.findViewById(R.id.iv_play);
        this.prevButton = this.findViewById(R.id.iv_previous);
        this.musicRecycler = this.findViewById(R.id.rvMusicList);
        this.songNameText = this.findViewById(R.id.tv_name_song);
        this.addMusicText = this.findViewById(R.id.tv_add_music);
        this.rangeSeekBar = this.findViewById(R.id.rangeSeekbar);
        this.nextButton.setOnClickListener(this);
        this.playButton.setOnClickListener(this);
        this.addMusicText.setOnClickListener(this);
        this.prevButton.setOnClickListener(this);
        this.ffmpeg = FFmpeg.getInstance(this.getApplicationContext());
        this.loadFfmpegBinary();
    }

    /**
     * The task finishes later on the main thread. Until then musicList is null and the song views
     * stay unset.
     */
    private void loadSongs() {
        this.setSupportActionBar(this.toolbar);
        new LoadSongsTask().execute();
    }

    /**
     * The adapter shares the same list instance as musicList, so indices in the activity match
     * adapter positions.
     */
    private void setupRecyclerView() {
        this.musicAdapter = new MusicListAdapter(this.musicList, this);
        this.musicRecycler.setLayoutManager(new LinearLayoutManager(this.getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        this.musicRecycler.setItemAnimator(new DefaultItemAnimator());
        this.musicRecycler.setAdapter(this.musicAdapter);
    }

    /**
     * Reads every row flagged is_music, sorted by title. A missing or zero duration is replaced by
     * measuring the file, and only songs with a positive duration are kept. Each kept song's
     * duration is parsed as a long and compared as an int.
     */
    private ArrayList<MusicData> queryMusicFiles() {
        MusicData songData;
        ArrayList<MusicData> songList = new ArrayList<>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        String[] projection = new String[]{"_id", "title", "artist", "album", "duration", "_data", "album_id", "date_modified"};
        Cursor cursor = this.getContentResolver().query(uri, projection, "is_music=1", null, "title ASC");
        // moveToNext on a new cursor lands on the first row. With no rows, the loop body never
        // runs and the list comes back empty.
        if (cursor != null && cursor.moveToNext()) {
            while (true) {
                String duration;
                String songId = cursor.getString(cursor.getColumnIndex("_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String album = cursor.getString(cursor.getColumnIndex("album"));
                String artist = cursor.getString(cursor.getColumnIndex("artist"));
                String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                // If the column is null or "0", the duration is measured from the file instead.
                // For example, a stored "0" with a measured 0 still leaves the song out at the
                // check below.
                if ((duration = cursor.getString(cursor.getColumnIndex("duration"))) == null) {
                    duration = String.valueOf(AudioUtils.getDuration(filePath));
                } else if (Integer.parseInt(duration) == 0) {
                    duration = String.valueOf(AudioUtils.getDuration(filePath));
                }
                int albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
                String dateModified = cursor.getString(cursor.getColumnIndex("date_modified"));
                ContentUris.withAppendedId(albumArtUri, albumId).toString();
                songData = new MusicData(songId, title, filePath, Long.parseLong(duration));
                // Integer.parseInt here throws for durations above the int range, even though
                // Long.parseLong above accepts them.
                if (Integer.parseInt(duration) > 0) {
                    songList.add(songData);
                }
                if (!cursor.moveToNext()) break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return songList;
    }

    /**
     * The match is case-sensitive and takes a null or empty path as false. For example, "a.mp3"
     * gives true and "a.MP3" gives false.
     */
    private boolean isMp3File(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        if (!filePath.endsWith(".mp3")) {
            return false;
        }
        return true;
    }

    /**
     * With no song selected, the menu is cleared; otherwise the back menu is inflated.
     * LoadSongsTask calls supportInvalidateOptionsMenu after loading, so this runs again once a
     * song exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!TextUtils.isEmpty(this.sourcePath) && this.sourcePath.equals("record")) {
            menu.clear();
        } else {
            this.getMenuInflater().inflate(R.menu.menu_back, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The toolbar arrow goes through onBackPressed, so it gets the same audio-folder swap as the
     * system back key.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Renames the file in place. Returns false when the source's parent folder is missing, the
     * source is missing, or the rename fails. The source must have a parent path.
     */
    private boolean moveFile(File sourceFile, File targetFile) {
        if (!sourceFile.getParentFile().exists()) {
            return false;
        }
        if (sourceFile.exists() && sourceFile.renameTo(targetFile)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up rows for audioDir/audio.mp3, then updates rows whose path is audioDir/audio1.mp3,
     * giving them the new title and the audio.mp3 path. Any exception from the update is
     * swallowed; the cursor is only closed.
     */
    private void updateMediaTitle(String newTitle, String actualSourcePath, MusicData songData) {
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{new File(AppFolders.audioDir, "audio.mp3").getAbsolutePath()}, null);
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", newTitle);
        contentValues.put("_data", new File(AppFolders.audioDir, "audio.mp3").getAbsolutePath());
        try {
            contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, "_data = ?", new String[]{new File(AppFolders.audioDir, "audio1.mp3").getAbsolutePath()});
        } catch (Exception exception) {
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Releases the player and cancels the range-end loop before teardown, so the loop never
     * touches a released player. When tempPath is set, the temp file and its MediaStore row are
     * also deleted.
     */
    protected void onDestroy() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        this.mediaPlayer = null;
        if (this.updateHandler != null) {
            this.updateHandler.removeCallbacksAndMessages(null);
        }
        if (this.tempPath != null) {
            try {
                new File(this.tempPath).delete();
                this.getContentResolver().delete(this.tempUri, null, null);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private void initLayout() {
        this.setContentView(R.layout.activity_add_music);
        this.initViews();
    }

    /**
     * The ad view is hidden when a load fails and shown when one succeeds.
     */
    private void setupAds() {
        this.adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("xxxx", "failed");
                SongEditActivity.this.adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("xxxx", "onAdLoaded");
                SongEditActivity.this.adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets the range to the full length of sourcePath with both thumbs at the ends. Elsewhere
     * these values are treated as milliseconds: they are divided by 1000 for FFmpeg and compared
     * with the player position.
     */
    private void initSelectedSong() {
        this.currentFile = new File(this.sourcePath);
        AudioFileInfo extractor = new AudioFileInfo(this, this.sourcePath);
        this.rangeSeekBar.setRangeValues(0, AudioUtils.getDuration(this.sourcePath));
        this.rangeSeekBar.setSelectedMinValue(0);
        this.rangeSeekBar.setSelectedMaxValue(AudioUtils.getDuration(this.sourcePath));
        this.loadedAt = System.currentTimeMillis();
        this.loaded = true;
        this.songNameText.setText(extractor.title);
    }

    /**
     * Formats seconds to two decimals, rounding half up. For example, 3.456 gives centiSeconds
     * (int)(0.5+45.6)=46, so "3.46". For 2.999, centiSeconds rounds to 100, which carries into
     * seconds=3 with 0 left, so "3.00".
     */
    private String formatSeconds(double timeSeconds) {
        int seconds = (int) timeSeconds;
        int centiSeconds = (int) (0.5 + (100.0 * (timeSeconds - seconds)));
        if (centiSeconds >= 100) {
            ++seconds;
            // After the carry, a remainder under 10 is multiplied by 10; a remainder of 0 stays 0.
            if ((centiSeconds -= 100) < 10) {
                centiSeconds *= 10;
            }
        }
        if (centiSeconds < 10) {
            return seconds + ".0" + centiSeconds;
        }
        return seconds + "." + centiSeconds;
    }

    /**
     * Synchronized, so pause checks on backupPlayer from different callers do not interleave.
     */
    private synchronized void pauseBackgroundPlayer() {
        if (this.backupPlayer != null && this.backupPlayer.isPlaying()) {
            this.backupPlayer.pause();
        }
    }

    /**
     * A non-null error logs the message and stack trace, uses the failure title and sets
     * RESULT_CANCELED. The dialog cannot be cancelled, and its OK button finishes the activity.
     */
    private void showResultDialog(Exception error, CharSequence message) {
        CharSequence title;
        if (error != null) {
            Log.e("", "Error: " + message);
            Log.e("", this.stackTraceToString(error));
            title = this.getResources().getText(R.string.alert_title_failure);
            this.setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.i("Ringdroid", "Success: " + message);
            title = this.getResources().getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SongEditActivity.this.finish();
            }
        }).setCancelable(false).show();
    }

    private void showResultDialogById(Exception error, int messageId) {
        this.showResultDialog(error, this.getResources().getText(messageId));
    }

    /**
     * Creates the trim folder if needed and deletes any file with the same name, so FFmpeg writes
     * a fresh output. For example, ("temp1", ".mp3") gives trimDir/temp1.mp3.
     */
    private String prepareOutputPath(CharSequence outputName, String extension) {
        AppFolders.trimDir.mkdirs();
        File outputFile = new File(AppFolders.trimDir, outputName + extension);
        if (outputFile.exists()) {
            AppFolders.deleteFile(outputFile);
        }
        return outputFile.getAbsolutePath();
    }

    /**
     * File.delete on a directory succeeds only when the directory is empty.
     */
    private void clearOutputDir() {
        AppFolders.trimDir.delete();
    }

    /**
     * Requests the binary load twice. An FFmpegNotSupportedException from the first request is
     * ignored; one from the second is printed.
     */
    private void loadFfmpegBinary() {
        try {
            this.ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                }
            });
        } catch (FFmpegNotSupportedException exception) {
        }
        try {
            this.ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
            });
        } catch (FFmpegNotSupportedException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs the command asynchronously. Because conversionDone is set only in onSuccess, onFinish
     * can use it to tell success from failure. An FFmpegCommandAlreadyRunningException is
     * swallowed.
     */
    private void runFfmpegCommand(String[] command) {
        try {
            this.ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String message) {
                    Log.d("lynah", "FAILED with output: " + message);
                }

                @Override
                public void onSuccess(String message) {
                    SongEditActivity.this.conversionDone = true;
                    Log.d("lynah", "Success " + message);
                }

                @Override
                public void onProgress(String message) {
                    AppLog.log("lynah", " onpro" + message);
                }

                @Override
                public void onStart() {
                    Log.d("lynah", "onStart");
                }

                @Override
                public void onFinish() {
                    Log.d("lynah", " finish ");
                    if (SongEditActivity.this.conversionDone) {
                        // Indexes the trimmed file under the title "temp". MUSIC=1 tells
                        // onBackPressed that a new clip exists.
                        boolean inserted = SongEditActivity.this.insertIntoMediaStore(SongEditActivity.this, SongEditActivity.this.outputPath, AudioUtils.getDuration(SongEditActivity.this.outputPath), "temp");
                        EventBus.getInstance().put("MUSIC", 1);
                        Log.d("lynah", "" + inserted);
                        // Changes the shared currentSong to point at the trimmed file and its
                        // duration before passing it to the application object.
                        SongEditActivity.this.currentSong.setPath(SongEditActivity.this.outputPath);
                        SongEditActivity.this.currentSong.setDuration(AudioUtils.getDuration(SongEditActivity.this.outputPath));
                        MyApplication.getInstance().setMusicData(SongEditActivity.this.currentSong);
                        //delete old file for replacement
                        File oldFile = new File(AppFolders.audioDir, "audio.mp3");
                        // Removes the old audio.mp3 so the rename of audio1.mp3 below can take its
                        // name.
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                        SongEditActivity.this.moveFile(new File(AppFolders.audioDir, "audio1.mp3"), new File(AppFolders.audioDir, "audio.mp3"));
                        SongEditActivity.this.progressDialog.dismiss();
                        SongEditActivity.this.setResult(RESULT_OK);
                        SongEditActivity.this.finish();
                    } else {
                        // Failure path: MUSIC=0 makes onBackPressed skip the file swap, and the
                        // activity stays open so the user can pick another file.
                        Log.d("lynah", "fuczzzzzzzzzzzzzzzzz");
                        EventBus.getInstance().put("MUSIC", 0);
                        SongEditActivity.this.progressDialog.dismiss();
                        Toast.makeText(SongEditActivity.this, SongEditActivity.this.getString(R.string.choose_other_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException exception) {
        }
    }

    /**
     * Converts the range from milliseconds to whole seconds by integer division. For example, min
     * 12500 and max 47900 give start 12 and clip 47-12=35. Min 0 and max 999 give clip 0, which
     * shows the time_fail toast instead.
     */
    private void trimAndSave(String titleString) {
        this.outputPath = this.prepareOutputPath(titleString + "1", ".mp3");
        int startingTime = this.rangeSeekBar.getSelectedMinValue();
        int endingTime = this.rangeSeekBar.getSelectedMaxValue();
        startingTime /= 1000;
        this.clipSeconds = endingTime / 1000 - startingTime;
        if (this.clipSeconds > 0) {
            String[] command;
            // A path containing .aac, .wav or .m4a anywhere gets no codec option, so FFmpeg
            // re-encodes it based on the .mp3 output extension. Any other path copies only its
            // audio stream unchanged.
            if (this.musicList.get(this.currentIndex).getPath().contains(".aac") || this.musicList.get(this.currentIndex).getPath().contains(".wav") || this.musicList.get(this.currentIndex).getPath().contains(".m4a")) {
                // Placing -ss after -i makes FFmpeg decode from the start and discard output until
                // the start time.
                command = new String[]{"-i", this.musicList.get(this.currentIndex).getPath(), "-ss", "" + startingTime, "-t", String.valueOf(this.clipSeconds), this.outputPath};
            } else {
                command = new String[]{"-i", this.musicList.get(this.currentIndex).getPath(), "-ss", "" + startingTime, "-t", String.valueOf(this.clipSeconds), "-map", "0:a", "-c", "copy", this.outputPath};
            }
            // The dialog cannot be cancelled; the onFinish callback dismisses it on both outcomes.
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setTitle(R.string.progress_dialog_saving);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.runFfmpegCommand(command);
        } else {
            Toast.makeText(this, this.getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the path is already indexed, its row is updated. Otherwise a row is inserted and a scan
     * of the new URI is broadcast. Returns false only when the file does not exist. The duration
     * argument goes unused: the row's duration is measured from the file again.
     */
    private boolean insertIntoMediaStore(Context context, String filePath, int duration, String title) {
        if (new File(filePath).exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("mime_type", "audio/*");
            contentValues.put("title", title);
            contentValues.put("artist", "Artist");
            contentValues.put("album", "Album");
            contentValues.put("is_music", true);
            contentValues.put("_data", filePath);
            contentValues.put("duration", AudioUtils.getDuration(filePath));
            ContentResolver contentResolver = context.getContentResolver();
            // An existing row for the same path is updated rather than duplicated.
            Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{filePath}, null);
            if (cursor != null && cursor.getCount() > 0) {
                contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, "_data = ?", new String[]{filePath});
            } else {
                Uri newUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
                // The scan broadcast carries the new content URI as its data.
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", newUri));
            }
            if (cursor != null) {
                cursor.close();
            }
            return true;
        }
        return false;
    }

    protected void onResume() {
        super.onResume();
        this.pausedByUser = false;
    }

    /**
     * Pausing while the activity is hidden sets pausedByUser, so the next play press restarts the
     * song through selectSong with a reset.
     */
    protected void onPause() {
        super.onPause();
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.playing = false;
            this.playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            this.pausedByUser = true;
        }
    }

    /**
     * Writes a single fixed info line.
     */
    private void logFatalError(CharSequence shortError, CharSequence longError, Exception exception) {
        Log.i("Ringdroid", "handleFatalError");
    }

    /**
     * Pauses playback first so audio does not keep playing under the save dialog. The output is
     * named "temp1.mp3".
     */
    private void saveTempClip() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
        this.trimAndSave("temp");
    }

    /**
     * The PrintWriter auto-flushes, so each line printStackTrace writes reaches the byte stream
     * before toString reads it.
     */
    private String stackTraceToString(Exception exception) {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        exception.printStackTrace(new PrintWriter(arrayOutputStream, true));
        return arrayOutputStream.toString();
    }

    /**
     * The result includes the dot, so "x/a.b.mp3" gives ".mp3". The path must contain a dot;
     * otherwise lastIndexOf returns -1 and substring throws.
     */
    private String getFileExtension(String path) {
        return path.substring(path.lastIndexOf('.'), path.length());
    }

    /**
     * When the MUSIC value is 1, as put after a successful trim, audio.mp3 is replaced by
     * audio1.mp3 before leaving. The default is 0, so without a trim nothing changes.
     */
    public void onBackPressed() {
        if (EventBus.getInstance().get("MUSIC", Integer.class, 0) == 1) {
            File file = new File(AppFolders.audioDir, "audio.mp3");
            if (file.exists()) {
                file.delete();
            }
            moveFile(new File(AppFolders.audioDir, "audio1.mp3"), new File(AppFolders.audioDir, "audio.mp3"));
        }
        super.onBackPressed();
    }

    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Indices above the last are clamped to it. With reset, the range returns to the full
     * duration, any range change stops playback, and the current player is released before
     * togglePlayback starts the song again.
     */
    public void selectSong(int index, boolean reset) {
        this.currentIndex = index;
        if (this.currentIndex > this.musicList.size() - 1) {
            this.currentIndex = this.musicList.size() - 1;
        }
        this.currentSong = this.musicList.get(this.currentIndex);
        this.sourcePath = this.currentSong.getPath();
        this.songNameText.setText(this.currentSong.getTitle());
        if (reset) {
            // Integer.parseInt on the long duration's text throws for values above the int range.
            this.rangeSeekBar.setRangeValues(0, Integer.parseInt(String.valueOf(this.currentSong.getDuration())));
            this.rangeSeekBar.setSelectedMinValue(0);
            this.rangeSeekBar.setSelectedMaxValue(Integer.parseInt(String.valueOf(this.currentSong.getDuration())));
            this.rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {

                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Number minValue, Number maxValue) {
                    if (SongEditActivity.this.mediaPlayer != null) {
                        SongEditActivity.this.stopAndReleasePlayer();
                    }
                }
            });
            if (this.mediaPlayer != null) {
                this.stopAndReleasePlayer();
            }
        }
        this.togglePlayback(reset);

    }

    /**
     * When called for a new song, it builds and prepares a fresh player. Otherwise it pauses if
     * playing, resumes an existing player, or builds one and seeks to the range start. Every call
     * then restarts the one-second range-end loop.
     */
    private void togglePlayback(boolean newSong) {
        if (!newSong) {
            if (this.playing) {
                this.playing = false;
                this.playButton.clearAnimation();
                this.pausePlayer();
            } else {
                if (this.mediaPlayer == null) {
                    int startTime = this.rangeSeekBar.getSelectedMinValue();
                    int endTime = this.rangeSeekBar.getSelectedMaxValue();
                    startTime /= 1000;

                    // At least one whole second must be selected, by the same rule as trimAndSave.
                    // For example, min 1500 and max 2400 give 2-1=1, which plays; min 0 and max
                    // 900 give 0, which shows a toast.
                    if (endTime / 1000 - startTime > 0) {
                        try {

                            playButton.setImageResource(R.drawable.ic_pause_black_24dp);
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(currentSong.getPath());
                            // prepare() is synchronous, so seekTo below runs on a prepared player.
                            mediaPlayer.prepare();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    SongEditActivity.this.mediaPlayer.start();
                                }
                            });
                            mediaPlayer.seekTo(rangeSeekBar.getSelectedMinValue());
                        } catch (IOException ex) {


                            // A file that cannot be opened moves the selection to the next song
                            // and retries. On the last song, nothing is retried.
                            if (currentIndex < musicList.size() - 1) {
                                currentIndex++;
                                selectSong(currentIndex, true);
                            }
                        }
                        playing = true;
                    } else {
                        Toast.makeText(this, this.getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    playing = true;
                    resumePlayer();
                }
            }
        } else {
            // Playback begins at position 0 here, not at the range start; only the paths without a
            // reset seek to the minimum.
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(currentSong.getPath());
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        SongEditActivity.this.mediaPlayer.start();
                    }
                });
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } catch (IOException ex) {
                if (currentIndex < musicList.size() - 1) {
                    currentIndex++;
                    selectSong(currentIndex, true);
                }
            }
            playing = true;
        }
        if (updateHandler == null) {
            updateHandler = new Handler();
        }
        // Stops playback once it reaches the end of the selected range. The previous check is
        // dropped first, so only one runs.
        updateHandler.removeCallbacksAndMessages(null);
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null player makes this tick do nothing. Because the runnable reposts itself
                // every 1000 ms either way, only onDestroy ends the loop.
                if (mediaPlayer != null) {

                    Log.d("hhhhhh", mediaPlayer.getCurrentPosition() + "________" + String.valueOf(rangeSeekBar.getSelectedMaxValue()));
                    // Checked once per second, so playback can run up to about a second past the
                    // range end before it stops.
                    if (mediaPlayer.getCurrentPosition() >= rangeSeekBar.getSelectedMaxValue()) {
                        playing = false;
                        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
                updateHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Seeks back to the range start after starting, so a resume replays from the minimum instead
     * of continuing where it paused.
     */
    private void resumePlayer() {
        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        mediaPlayer.start();
        mediaPlayer.seekTo(rangeSeekBar.getSelectedMinValue());
    }

    private void pausePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
    }

    /**
     * mediaPlayer must be non-null; both callers check this first.
     */
    private void stopAndReleasePlayer() {
        playing = false;
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Returns null only to satisfy the listener's Void return type.
     */
    @Override
    public Void onSongSelected(int songIndex) {
        this.selectSong(songIndex, true);
        return null;
    }

    /**
     * The add button closes the screen when the list is empty, refuses paths containing ".flac",
     * and otherwise saves a clip. Previous and next stop at the list ends and reselect the song
     * with a reset.
     */
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.tv_add_music:
                if (this.musicList.size() == 0) {
                    this.finish();
                } else if (!this.musicList.get(this.currentIndex).getPath().contains(".flac")) {
                    this.saveTempClip();
                } else {
                    Toast.makeText(this, this.getString(R.string.not_support_this_file), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_previous:
                if (this.musicList.size() > 0) {
                    if (this.currentIndex > 0) {
                        --this.currentIndex;
                    }
                    this.selectSong(this.currentIndex, true);
                }
                break;
            case R.id.iv_play:
                if (this.musicList.size() > 0) {
                    // After onPause stopped playback, the play button restarts the song with a
                    // reset instead of toggling.
                    if (this.pausedByUser) {
                        this.selectSong(this.currentIndex, true);
                    } else {
                        this.selectSong(this.currentIndex, false);
                    }
                }
                break;
            case R.id.iv_next:
                if (this.musicList.size() > 0) {
                    if (this.currentIndex < this.musicList.size() - 1) {
                        ++this.currentIndex;
                    }
                    this.selectSong(this.currentIndex, true);
                }
                break;
        }
    }

    /**
     * Binds each song's title and formatted duration, and reports a tapped row's adapter position
     * to the listener, which here is the activity.
     */
    public class MusicListAdapter extends RecyclerView.Adapter {
        private ArrayList<MusicData> songs;
        private SongSelectListener listener;
        SparseBooleanArray selectedItems;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindSong((SongViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return this.inflateViewHolder(parent, position);
        }

        public MusicListAdapter(ArrayList<MusicData> songs, SongSelectListener listener) {
            this.selectedItems = new SparseBooleanArray();
            this.songs = songs;
            this.selectedItems.put(0, true);
            this.listener = listener;
        }

        /**
         * Every view type uses the same row layout.
         */
        public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_list, parent, false));
        }

        /**
         * songIndex indexes the shared list directly, so it must be below getItemCount.
         */
        public void bindSong(SongViewHolder holder, int songIndex) {
            holder.titleText.setText(this.songs.get(songIndex).getTitle());
            holder.durationText.setText(AudioUtils.formatDuration(this.songs.get(songIndex).getDuration()));
        }

        @Override
        public int getItemCount() {
            return this.songs.size();
        }

        public class SongViewHolder extends RecyclerView.ViewHolder {
            private TextView titleText;
            private TextView durationText;

            public SongViewHolder(View itemView) {
                super(itemView);
                this.titleText = itemView.findViewById(R.id.tv_name_song);
                this.durationText = itemView.findViewById(R.id.tv_time);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // Forwards the holder's current adapter position rather than the one it
                        // was bound with.
                        MusicListAdapter.this.listener.onSongSelected(SongViewHolder.this.getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * onPreExecute shows a loading dialog, doInBackground runs the MediaStore query, and
     * onPostExecute dismisses the dialog and sets up the views.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog loadingDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            return loadMusic(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.loadingDialog = new ProgressDialog(SongEditActivity.this);
            this.loadingDialog.setTitle(SongEditActivity.this.getString(R.string.please_wait));
            this.loadingDialog.setMessage(SongEditActivity.this.getString(R.string.loading_music));
            this.loadingDialog.show();
        }

        /**
         * Picks the first song as current, or sets "record" when nothing was found; the step after
         * this branches on that marker.
         */
        protected Void loadMusic(Void... voids) {
            SongEditActivity.this.musicList = SongEditActivity.this.queryMusicFiles();
            if (SongEditActivity.this.musicList.size() > 0) {
                SongEditActivity.this.currentSong = SongEditActivity.this.musicList.get(0);
                SongEditActivity.this.sourcePath = SongEditActivity.this.currentSong.getPath();
            } else {
                SongEditActivity.this.sourcePath = "record";
            }
            return null;
        }

        /**
         * super.onPostExecute is called here because onPostExecute delegates to this method. With
         * no songs, the list and range bar are never set up and only a toast is shown.
         */
        protected void onLoaded(Void result) {
            super.onPostExecute(result);
            this.loadingDialog.dismiss();
            if (!SongEditActivity.this.sourcePath.equals("record")) {
                SongEditActivity.this.setupRecyclerView();
                SongEditActivity.this.initSelectedSong();
                SongEditActivity.this.supportInvalidateOptionsMenu();
            } else if (SongEditActivity.this.musicList.size() == 0) {
                Toast.makeText(SongEditActivity.this.getApplicationContext(), SongEditActivity.this.getString(R.string.no_music), Toast.LENGTH_LONG).show();
            }
        }
    }

}
