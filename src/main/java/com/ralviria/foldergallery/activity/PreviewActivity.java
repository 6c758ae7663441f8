/*
 * An empty screen whose static toolbarTitle is shared without needing an instance.
 */
package com.ralviria.foldergallery.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of the app that is not part of this program; ProgressActivity shows its toolbarTitle.
 */
public class PreviewActivity extends AppCompatActivity {
    public static String toolbarTitle;
}
