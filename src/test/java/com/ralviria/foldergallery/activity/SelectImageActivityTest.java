/*
 * Runs SelectImageActivity under Robolectric against a media provider that holds three real
 * picture files. The tests check album listing, picking, removing, clearing, the done and back
 * actions and the sliding panel, reading results both from the views and from the shared
 * MyApplication object. Every activity is built through start, which grants storage first. Row
 * taps go through tap, which drains the main looper before and after the click. Picks live on the
 * application (getSelectedImages, each ImageItem's selectionCount, cachedImages), so several
 * activities started in one test see and change the same selection.
 */
package com.ralviria.foldergallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralviria.foldergallery.MyApplication;
import com.ralviria.foldergallery.TestMediaProvider;
import com.ralviria.foldergallery.custom.SlidingUpPanelLayout;
import com.ralviria.foldergallery.data.ImageItem;
import com.ralviria.foldergallery.pro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {
    /**
     * Holds the copied picture files that the MediaStore rows point at, so each row's _data path
     * names a file that exists on disk.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MyApplication app;

    /**
     * Album "Camera" holds a.png and b.png, album "Trips" holds c.png; c.png is the newest.
     */
    @Before
    public void setUp() throws Exception {
        app = MyApplication.getInstance();
        // The provider must be registered under the "media" authority before the inserts below, so
        // that both these inserts and the activity's MediaStore queries reach TestMediaProvider.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // Each row is file name, album (bucket_display_name) and date_added. c.png gets 3, the
        // largest, which is why the tests expect "Trips" to be listed first.
        String[][] rows = {{"a.png", "Camera", "1"}, {"b.png", "Camera", "2"}, {"c.png", "Trips", "3"}};
        for (String[] row : rows) {
            File picture = new File(folder.getRoot(), row[0]);
            // The PNG is copied from the project's resources through a relative path, so the test
            // must run with the module folder as the working directory.
            Files.copy(Paths.get("src/main/res/drawable/ic_down.png"), picture.toPath());
            ContentValues values = new ContentValues();
            values.put("_data", picture.getPath());
            values.put("bucket_display_name", row[1]);
            values.put("date_added", Integer.parseInt(row[2]));
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private void grantStorage() {
        // Without these grants the activity takes the path checked in
        // withoutStoragePermissionsOnlyAToastShows: a toast, no adapter and no albums.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private SelectImageActivity start(Intent intent) {
        grantStorage();
        // The grant comes before the build, so the permission check made during setup's lifecycle
        // calls already sees it. setup runs create through resume, so the layout exists when get
        // returns.
        return Robolectric.buildActivity(SelectImageActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not yet laid out. The first
     * idle lets pending layout and binding run; the second runs whatever the click posted before
     * the caller asserts.
     */
    private static void tap(Activity activity, int listId, int position) {
        idle();
        ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static int itemCount(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int iconOf(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so the icon
        // checks compare resource ids rather than pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Moves the panel to state and lets its slide run to the end. */
    private static void slide(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) {
        panel.setPanelState(state);
        settle(panel);
    }

    private static void settle(SlidingUpPanelLayout panel) {
        // Runs 60 frames of 16 ms each, about 0.96 s of looper time, and calls computeScroll after
        // each one so the panel steps its slide forward until it reaches the target state.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
    }

    /** Picks the grid's pictures at the given positions of the current album ("Trips" first). */
    private static void pick(Activity activity, int... positions) {
        // A position may be given more than once; each tap adds another pick of the same picture,
        // as tappingAPictureAddsAPickAndTheCountsFollow shows.
        for (int position : positions) {
            tap(activity, R.id.rvImageAlbum, position);
        }
    }

    @Test
    public void withoutStoragePermissionsOnlyAToastShows() {
        // Built directly, without grantStorage, so the storage permissions are missing.
        ActivityController<SelectImageActivity> controller = Robolectric.buildActivity(SelectImageActivity.class).setup();
        SelectImageActivity activity = controller.get();

        assertEquals(activity.getString(R.string.grand_permission), ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) activity.findViewById(R.id.rvAlbum)).getAdapter());
        assertNull(app.allAlbums);

        // Leaving the screen and coming back has no lists to redraw.
        controller.pause().resume();
        // The count text stays empty rather than "0": with no permission, nothing ever fills it,
        // even after a pause and resume.
        assertEquals("", text(activity.findViewById(R.id.tvImageCount)));
    }

    @Test
    public void albumsComeFromMediaStoreByFolderAndPickingOneFillsTheGrid() {
        SelectImageActivity activity = start(new Intent());
        RecyclerView albums = activity.findViewById(R.id.rvAlbum);

        // The key order under test is Trips (c.png, date_added 3) ahead of Camera (dates 1 and 2).
        // The grid starts on the first album, which holds one picture.
        assertEquals(Arrays.asList("Trips", "Camera"), new ArrayList<>(app.allAlbums.keySet()));
        assertEquals("Trips", text(albums.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvAlbumName)));
        assertEquals(1, itemCount(activity, R.id.rvImageAlbum));

        tap(activity, R.id.rvAlbum, 1);

        assertEquals(2, itemCount(activity, R.id.rvImageAlbum));
        // Inside Camera, b.png (date_added 2) comes before a.png (date_added 1).
        assertEquals(new File(folder.getRoot(), "b.png").getPath(), app.getCurrentAlbumImages().get(0).path);
    }

    @Test
    public void tappingAPictureAddsAPickAndTheCountsFollow() {
        SelectImageActivity activity = start(new Intent());
        assertEquals("0", text(activity.findViewById(R.id.tvImageCount)));

        // Position 0 is tapped twice on the Trips grid, so the same ImageItem is added twice.
        pick(activity, 0, 0);

        ImageItem trip = app.getCurrentAlbumImages().get(0);
        assertEquals(Arrays.asList(trip, trip), app.getSelectedImages());
        assertEquals(2, trip.selectionCount);
        assertEquals("2", text(activity.findViewById(R.id.tvImageCount)));
        assertEquals(2, itemCount(activity, R.id.rvSelectedImagesList));
        View gridItem = ((RecyclerView) activity.findViewById(R.id.rvImageAlbum)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2", text(gridItem.findViewById(R.id.tvSelectedCount)));
        // The empty view hides as soon as the selection holds anything.
        assertFalse(activity.findViewById(R.id.list_empty).isShown());
    }

    @Test
    public void tappingASelectedEntryRemovesItAndTheEmptyViewShowsWhenNoneAreLeft() {
        SelectImageActivity activity = start(new Intent());
        pick(activity, 0, 0);
        ImageItem trip = app.getCurrentAlbumImages().get(0);

        // Both selected entries are the same ImageItem, so removing entry 1 leaves one entry and
        // lowers that item's count from 2 to 1.
        tap(activity, R.id.rvSelectedImagesList, 1);

        assertEquals(Arrays.asList(trip), app.getSelectedImages());
        assertEquals(1, trip.selectionCount);
        assertEquals("1", text(activity.findViewById(R.id.tvImageCount)));
        View gridItem = ((RecyclerView) activity.findViewById(R.id.rvImageAlbum)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1", text(gridItem.findViewById(R.id.tvSelectedCount)));

        tap(activity, R.id.rvSelectedImagesList, 0);

        assertEquals(0, trip.selectionCount);
        assertEquals("0", text(activity.findViewById(R.id.tvImageCount)));
        // At zero picks the grid badge is hidden rather than showing "0", and the empty view
        // replaces the selected list.
        assertEquals(View.GONE, gridItem.findViewById(R.id.tvSelectedCount).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rvSelectedImagesList).getVisibility());
    }

    @Test
    public void clearEmptiesTheSelectionAndIsNotOfferedInShareMode() {
        SelectImageActivity activity = start(new Intent());
        pick(activity, 0, 0);
        // The selection is made to span two albums: Trips twice, then position 1 of Camera, which
        // is a.png.
        tap(activity, R.id.rvAlbum, 1);
        pick(activity, 1);
        ImageItem camera = app.getCurrentAlbumImages().get(1);

        // Clearing must also zero each ImageItem's own count, which is checked here on the Camera
        // picture.
        shadowOf(activity).clickMenuItem(R.id.menu_clear);

        assertTrue(app.getSelectedImages().isEmpty());
        assertEquals(0, camera.selectionCount);
        assertEquals("0", text(activity.findViewById(R.id.tvImageCount)));
        assertEquals(0, itemCount(activity, R.id.rvSelectedImagesList));

        // ACTION_SEND is used as a boolean extra key to select share mode. The idle lets the
        // toolbar menu be built before it is searched.
        SelectImageActivity shared = start(new Intent().putExtra(Intent.ACTION_SEND, true));
        idle();
        Menu menu = ((Toolbar) shared.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.menu_clear));
        assertNotNull(menu.findItem(R.id.menu_done));
    }

    @Test
    public void doneNeedsThreePicturesThenOpensTheEditorOrReturnsToTheCaller() {
        SelectImageActivity activity = start(new Intent());
        pick(activity, 0, 0);

        // With two picks (both of one picture) done only toasts and starts nothing; the third pick
        // below reaches the minimum of three.
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        assertEquals(activity.getString(R.string.must_select_two_more_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        pick(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        assertEquals(EditImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // The activities in this loop start with the three picks already held on the application.
        // In preview and share mode, done finishes with RESULT_OK instead of opening
        // EditImageActivity.
        for (Intent intent : new Intent[]{new Intent().putExtra(SelectImageActivity.EXTRA_FROM_PREVIEW, true),
                new Intent().putExtra(Intent.ACTION_SEND, true)}) {
            SelectImageActivity caller = start(intent);
            shadowOf(caller).clickMenuItem(R.id.menu_done);
            assertTrue(caller.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
            assertNull(shadowOf(caller).getNextStartedActivity());
        }
    }

    @Test
    public void backCollapsesAnOpenPanelFirstThenResetsTheSelection() {
        SelectImageActivity activity = start(new Intent());
        pick(activity, 0);
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layouts);
        slide(panel, SlidingUpPanelLayout.PanelState.EXPANDED);

        // The first back only collapses the expanded panel. settle is needed for the slide to
        // reach COLLAPSED, and the selection and cachedImages are untouched.
        activity.onBackPressed();
        settle(panel);

        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertFalse(activity.isFinishing());
        assertEquals(1, app.getSelectedImages().size());
        assertFalse(app.cachedImages.isEmpty());

        ImageItem trip = app.getSelectedImages().get(0);
        // With the panel collapsed, back finishes the activity and empties the selection, each
        // picked item's count and cachedImages.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertTrue(app.getSelectedImages().isEmpty());
        assertEquals(0, trip.selectionCount);
        assertTrue(app.cachedImages.isEmpty());
    }

    @Test
    public void backInShareModeRestoresTheSnapshotWithItsCountsAndInPreviewModeKeepsTheSelection() {
        SelectImageActivity first = start(new Intent());
        pick(first, 0, 0);
        tap(first, R.id.rvAlbum, 1);
        pick(first, 0);
        // Snapshot of the picks: Trips twice, then Camera's first picture (b.png), so index 0 is
        // the Trips item and index 2 the Camera one.
        ArrayList<ImageItem> before = new ArrayList<>(app.getSelectedImages());
        ImageItem trip = before.get(0), camera = before.get(2);

        // The share-mode activity both adds a pick and removes entry 0. After back, the list, the
        // counts of the old items (2 and 1) and the new item's count (0) must all be back as they
        // were at the snapshot.
        SelectImageActivity shared = start(new Intent().putExtra(Intent.ACTION_SEND, true));
        pick(shared, 1);
        ImageItem added = app.getCurrentAlbumImages().get(1);
        tap(shared, R.id.rvSelectedImagesList, 0);
        shared.onBackPressed();

        assertEquals(before, app.getSelectedImages());
        assertEquals(2, trip.selectionCount);
        assertEquals(1, camera.selectionCount);
        assertEquals(0, added.selectionCount);
        assertTrue(shared.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shared).getResultCode());

        // Preview mode's back keeps the current selection and cachedImages, and it still finishes
        // with RESULT_OK.
        SelectImageActivity preview = start(new Intent().putExtra(SelectImageActivity.EXTRA_FROM_PREVIEW, true));
        preview.onBackPressed();

        assertEquals(before, app.getSelectedImages());
        assertFalse(app.cachedImages.isEmpty());
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    @Test
    public void thePanelStateSwapsTheDragHandleIcon() {
        SelectImageActivity activity = start(new Intent());
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layouts);

        // EXPANDED shows ic_down. ANCHORED, and COLLAPSED when reached from EXPANDED, show the
        // upward arrow.
        slide(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals(R.drawable.ic_down, iconOf(activity, R.id.iv_drag));

        slide(panel, SlidingUpPanelLayout.PanelState.ANCHORED);
        assertEquals(R.drawable.ic_arrow_drop_up_black_24dp, iconOf(activity, R.id.iv_drag));

        slide(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        slide(panel, SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertEquals(R.drawable.ic_arrow_drop_up_black_24dp, iconOf(activity, R.id.iv_drag));
    }
}
