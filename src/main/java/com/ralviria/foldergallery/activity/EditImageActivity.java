package com.ralviria.foldergallery.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of the app that the screens here open; what it shows is not part of this program.
 */
public class EditImageActivity extends AppCompatActivity {
}
