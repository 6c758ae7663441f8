/*
 * Resolves whatever activity the manifest launches, builds it through create, start and resume,
 * and asserts that each listed view is shown.
 */
package com.ralviria.foldergallery;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ralviria.foldergallery.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does: the manifest's launch intent, with MyApplication created.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensThePictureScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fails unless Robolectric created the manifest's application class, whose onCreate sets
        // the instance.
        assertSame(app, MyApplication.getInstance());
        // Granted before launch, so the screen starts with storage access already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so the test follows whatever the manifest names
        // as the launcher.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        System.out.println("Launched " + activity.getClass().getName());
        for (int id : new int[]{R.id.toolbar, R.id.rvAlbum, R.id.rvImageAlbum, R.id.iv_drag, R.id.tvImageCount, R.id.list_empty}) {
            // The resource entry name is the failure message, naming the first view that is not
            // shown.
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
    }
}
