/*
 * Shows video-creation progress on a circular bar and moves on to the video screen when creation
 * ends. On every resume the activity registers itself with MyApplication as the progress listener.
 * The two progress stages are mapped onto 0–25 and 25–100 of the bar, and each update is posted to
 * the UI thread. Completion arrives either as onVideoCreated or as a "Finish_create" broadcast;
 * both store the path and call startVideoScreen. Cancelling posts a stop event and a
 * "cancel_video" broadcast before finishing, and Back does nothing, so cancel and completion are
 * the only ways out.
 */
package com.ralviria.foldergallery.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralviria.foldergallery.MyApplication;
import com.ralviria.foldergallery.VideoProgressListener;
import com.ralviria.foldergallery.events.EventBus;
import com.ralviria.foldergallery.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProgressActivity extends AppCompatActivity implements VideoProgressListener {

    private Toolbar toolbar;
    private CircleProgressBar progressBar;
    private String videoPath;
    private AdView adView;
    private MyApplication app;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives completion broadcasts
     * for the whole life of the activity, not only while it is visible. Actions other than
     * "Finish_create" pass through the switch untouched.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "Finish_create":
                    Log.d("lynah","start video");
                    // Fills the bar so it shows full during the 1.5 s delay before the video
                    // screen opens.
                    progressBar.setProgress(100);
                    videoPath = intent.getStringExtra("File_path");
                    startVideoScreen();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        // Keeps the display awake for as long as this screen is shown, which covers the whole
        // creation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupViews();
        registerFinishReceiver();
    }

    /**
     * The listener hides the banner when loading fails and shows it once an ad has loaded.
     */
    private void loadAd() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e("xxxx","failed");
                adView.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("xxxx","onAdLoaded");
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private String buildVideoFileName() {
        // The English locale keeps the month abbreviation in English whatever the device language,
        // giving names of the form video_<year>_<month>_<day>_<hour>_<minute>_<second>.mp4.
        return "video_"+new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date())+".mp4";
    }

    private void setupViews() {
        app = MyApplication.getInstance();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(PreviewActivity.toolbarTitle);
        progressBar = findViewById(R.id.iv_progress);
        // A maximum of 100 lets the stage callbacks pass their computed percentages straight to
        // setProgress.
        progressBar.setMax(100);
        progressBar.setProgressTextSize(getResources().getDimension(R.dimen.font_size_standard));


        findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog confirmDialog = new AlertDialog.Builder(ProgressActivity.this)
                        .setTitle(R.string.are_you_sure)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Stop is signalled both over the EventBus and as a broadcast
                                // before finish(), so listeners on either channel hear it.
                                EventBus.getInstance().post("STOP", 1);
                                sendBroadcast(new Intent("cancel_video"));
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), null)
                        .create();
                confirmDialog.show();
            }
        });

    }

    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Finish_create");
        registerReceiver(finishReceiver,filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on every resume, so stage callbacks reach this instance only
        // after its first onResume.
        app.setProgressListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onVideoCreated(String path) {
        videoPath = path;
        startVideoScreen();
    }

    /**
     * Interpolates each ARGB channel linearly, and the int cast truncates each step. A fraction of
     * 0 gives the start colour and 1 gives the end colour. For example, at 0.5 a channel going
     * from 0 to 255 becomes 0 + (int) 127.5 = 127.
     */
    public Integer evaluateColor(float fraction, Integer startValue, Integer endValue) {
        int startA = Color.alpha(startValue);
        int startR = Color.red(startValue);
        int startG = Color.green(startValue);
        int startB = Color.blue(startValue);

        int endA = Color.alpha(endValue);
        int endR = Color.red(endValue);
        int endG = Color.green(endValue);
        int endB = Color.blue(endValue);

        return Color.argb(startA + (int)(fraction * (endA - startA)),
                startR + (int)(fraction * (endR - startR)),
                startG + (int)(fraction * (endG - startG)),
                startB + (int)(fraction * (endB - startB)));
    }

    // The first stage fills the first quarter of the progress bar.
    @Override
    public void onFirstStageProgress(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Expects progress as a percentage from 0 to 100 and maps it onto 0–25. For
                // example, 50 gives (25 * 50) / 100 = 12.5, which becomes 12.
                int percent = (int) ((25 * progress) / 100);
                progressBar.setProgress(percent);
            }
        });
    }

    // The second stage fills the remaining three quarters.
    @Override
    public void onSecondStageProgress(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Maps 0–100 onto 25–100. For example, 50 gives 25 + 37.5 = 62.5, which becomes
                // 62, and 100 gives exactly 100.
                int percent = (int) (25 + (75 * progress) / 100);
                progressBar.setProgress(percent);
            }
        });

    }

    private void startVideoScreen() {
        // Waits 1.5 s, then opens VideoActivity flagged with EXTRA_FROM_VIDEO.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ProgressActivity.this, VideoActivity.class);
                intent.putExtra("EXTRA_FROM_VIDEO", true);
                startActivity(intent);
                // Calls the superclass directly because this class's onBackPressed is empty. This
                // closes the progress screen, so leaving the video screen does not return here.
                ProgressActivity.super.onBackPressed();
            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is disabled while the video is being created.
    }
}
