/*
 * Lets the user pick images from device albums, keeping the current selection in MyApplication
 * rather than in the activity. Three lists read that shared state: a list of albums, a
 * three-column grid of images, and a four-column grid of selected images inside a sliding-up
 * panel. The click callback on each adapter refreshes the others and the count label. The lists
 * and callbacks are set up only when both storage permissions are granted. How the screen ends
 * depends on the launch extras: a share launch keeps or restores a snapshot, a launch from preview
 * returns RESULT_OK, and a plain launch goes on to the edit screen.
 */
package com.ralviria.foldergallery.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.foldergallery.MyApplication;
import com.ralviria.foldergallery.adapter.AlbumListAdapter;
import com.ralviria.foldergallery.adapter.ImageGridAdapter;
import com.ralviria.foldergallery.adapter.ItemClickListener;
import com.ralviria.foldergallery.adapter.SelectedImagesAdapter;
import com.ralviria.foldergallery.custom.SlidingUpPanelLayout;
import com.ralviria.foldergallery.data.ImageItem;
import com.ralviria.foldergallery.pro.R;
import com.ralviria.foldergallery.view.EmptyRecyclerView;
import com.ralviria.foldergallery.view.VerticalSlidingPanel;

import java.util.ArrayList;

public class SelectImageActivity extends AppCompatActivity implements VerticalSlidingPanel.PanelStateListener{

    private ImageGridAdapter imageGridAdapter;
    private AlbumListAdapter albumAdapter;
    private SelectedImagesAdapter selectedAdapter;
    private RecyclerView albumList;
    private RecyclerView imageList;
    private EmptyRecyclerView selectedList;
    private Toolbar toolbar;
    private TextView imageCountView;
    private ImageView dragHandle;
    private SlidingUpPanelLayout slidingLayout;
    private MyApplication app;
    /**
     * Only the presence of this extra is checked, never its value.
     */
    public static final String EXTRA_FROM_PREVIEW = "extra_from_preview";
    public boolean fromPreview = false;
    /**
     * Set on every pause so the next resume redraws the lists from the shared selection.
     */
    boolean needsRefresh = false;
    private boolean fromShare = false;
    /**
     * Holds a copy of the shared selection taken at start in the share flow. Back writes it back,
     * discarding any changes made on this screen.
     */
    private ArrayList<ImageItem> selectedImages = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sliding);
        app = MyApplication.getInstance();
        fromPreview = getIntent().hasExtra(EXTRA_FROM_PREVIEW);
        // Intent.ACTION_SEND is used here as an extra key, not compared with the intent's action.
        fromShare = getIntent().hasExtra(Intent.ACTION_SEND);
        if(fromShare){
            selectedImages.clear();
            selectedImages.addAll(app.getSelectedImages());
        }
        // Must run before setupRecyclerViews, because it looks up the toolbar, the lists and the
        // count label that method uses.
        setupSlidingPanel();

        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckRead = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if(permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheckRead == PackageManager.PERMISSION_GRANTED){
            // Albums are loaded only when the application holds none yet, and are then reused on
            // later visits.
            if (MyApplication.getInstance().allAlbums == null)
                MyApplication.getInstance().loadAllAlbums();
            setupRecyclerViews();
            // Runs after setupRecyclerViews, because it attaches listeners to the adapters created
            // there.
            registerAdapterCallbacks();
        }
        else {
             Toast.makeText(this,getString(R.string.grand_permission),Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("SetTextI18n")
    private void setupRecyclerViews() {
        setSupportActionBar(toolbar);
        albumAdapter = new AlbumListAdapter(this);
        imageGridAdapter = new ImageGridAdapter(this);
        selectedAdapter = new SelectedImagesAdapter(this, true, fromShare);

        albumList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setAdapter(albumAdapter);

        imageList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        imageList.setItemAnimator(new DefaultItemAnimator());
        imageList.setAdapter(imageGridAdapter);

        selectedList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        selectedList.setItemAnimator(new DefaultItemAnimator());
        selectedList.setAdapter(selectedAdapter);
        // The empty view takes the place of the selected grid while the selection is empty.
        selectedList.setEmptyView(findViewById(R.id.list_empty));

        // The label starts from the shared selection, which can already be non-empty, for example
        // in the share flow.
        imageCountView.setText(String.valueOf(app.getSelectedImages().size()));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @SuppressLint("WrongViewCast")
    private void setupSlidingPanel() {
        slidingLayout = findViewById(R.id.sliding_layouts);

        dragHandle = findViewById(R.id.iv_drag);
        slidingLayout.setDragView(dragHandle);

        imageCountView = findViewById(R.id.tvImageCount);
        albumList = findViewById(R.id.rvAlbum);
        imageList = findViewById(R.id.rvImageAlbum);
        selectedList = findViewById(R.id.rvSelectedImagesList);
        toolbar = findViewById(R.id.toolbar);

        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The arrow points up while the panel can still open further (collapsed or
                // anchored) and down once it is expanded.
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.ANCHORED){
                    dragHandle.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
                }
                else {
                    dragHandle.setImageResource(R.drawable.ic_down);
                }
            }
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }
        });
    }


    private void registerAdapterCallbacks() {
        this.albumAdapter.setOnItemClickListener(new ItemClickListener<Object>() {

            @Override
            public void onItemClick(View v, Object item) {
                // An album tap only redraws the image grid.
                imageGridAdapter.notifyDataSetChanged();
            }
        });

        this.imageGridAdapter.setOnItemClickListener(new ItemClickListener<Object>() {

            @Override
            public void onItemClick(View v, Object item) {
                // After a grid tap, the count and the selected panel are redrawn from the shared
                // selection.
                imageCountView.setText(String.valueOf(app.getSelectedImages().size()));
                selectedAdapter.notifyDataSetChanged();
            }
        });

        this.selectedAdapter.setOnItemClickListener(new ItemClickListener<Object>() {
            @Override
            public void onItemClick(View v, Object item) {
                // Tapping in the selected panel keeps the count and the grid's marks in step with
                // the shared selection.
                imageCountView.setText(String.valueOf(app.getSelectedImages().size()));
                imageGridAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the storage permissions no lists were set up, so there is nothing to redraw.
        if(needsRefresh && selectedAdapter != null){
            needsRefresh = false;
            imageCountView.setText(String.valueOf(app.getSelectedImages().size()));
            imageGridAdapter.notifyDataSetChanged();
            selectedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        needsRefresh = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_selection, menu);
        // Clearing is not offered in the share flow.
        if(fromShare) menu.removeItem(R.id.menu_clear);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_clear:
                clearSelection();
                break;
            case R.id.menu_done:
                if(fromShare) {
                    // More than two means at least three images. With exactly two, the toast
                    // appears and the screen stays open.
                    if (app.getSelectedImages().size() > 2) {
                        setResult(Activity.RESULT_OK);
                        this.finish();
                        // Returns false straight after finishing, skipping the superclass
                        // handling.
                        return false;
                    }
                    else Toast.makeText(this, getString(R.string.must_select_two_more_image), Toast.LENGTH_LONG).show();
                }
                else{
                    if (app.getSelectedImages().size() > 2) {
                        // A plain launch opens the edit screen and keeps this activity on the back
                        // stack. A launch from preview only returns RESULT_OK to its caller.
                        if (!fromPreview)
                            openEditScreen();
                        else {
                            setResult(Activity.RESULT_OK);
                            this.finish();
                            return false;
                        }
                    }
                    else Toast.makeText(this, getString(R.string.must_select_two_more_image), Toast.LENGTH_LONG).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void openEditScreen() {
        Intent intent = new Intent(this, EditImageActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }

    @Override
    public void onPanelCollapsed(View panel) {
        // The adapter's isExpanded flag follows the panel state, and a full rebind applies it to
        // every row.
        selectedAdapter.isExpanded = false;
        selectedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPanelShown(View panel) {

    }

    @Override
    public void onPanelExpanded(View panel) {
        selectedAdapter.isExpanded = true;
        selectedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPanelAnchored(View panel) {

    }




    @Override
    public void onBackPressed() {

        // Back first collapses an expanded or anchored panel and consumes the press. Only a later
        // Back reaches the branches below.
        if (slidingLayout != null &&
                (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)
                ) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else if(fromShare){
            Log.d("mmmmmm","edit");
            // For each snapshot entry, every current item not equal to it loses one from
            // selectionCount, never going below zero. For example, with two snapshot entries, a
            // current item equal to neither drops by two if its count allows.
            for (int x = 0; x < selectedImages.size(); x++) {
                for (ImageItem yItem : app.getSelectedImages()) {
                    if (!selectedImages.get(x).equals(yItem)) {
                        if (yItem.selectionCount >= 1)
                            yItem.selectionCount--;
                    }
                }
            }

            // Count the number of duplicate of each select list item
            for (int x = 0; x < selectedImages.size(); x++) {
                // For example, a snapshot of [A, A, B] sets A's count to 2 and B's count to 1.
                int tmpCount = 0;
                for (ImageItem yItem : selectedImages) {
                    if (yItem.equals(selectedImages.get(x))) {
                        tmpCount++;
                    }
                }
                selectedImages.get(x).setSelectionCount(tmpCount);
            }

            // The snapshot replaces the shared selection, so the caller sees the state from before
            // this screen opened.
            app.setSelectedImages(selectedImages);
            setResult(Activity.RESULT_OK);
            this.finish();
        }
        else if(fromPreview){
            Log.d("mmmmmm","wwtf");
            setResult(Activity.RESULT_OK);
            this.finish();
        }
        else {
            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if(permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                // In a plain launch, leaving clears the cached images and resets the selection so
                // the next visit starts empty. This happens only with permissions granted, but
                // super.onBackPressed runs either way.
                app.cachedImages.clear();
                app.resetSelection();
            }
            else Toast.makeText(this,getString(R.string.grand_permission),Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }

    }


    private void clearSelection() {
        // Removes by index from the end so that each remaining index stays valid. With three items
        // it removes 2, 1, then 0, whereas counting forward would skip items as the list shifts.
        for (int i = app.getSelectedImages().size() - 1; i >= 0; i--) {
            app.removeSelectedImage(i);
        }
        // The label is set to "0" directly instead of being read back from the emptied selection.
        imageCountView.setText("0");
        selectedAdapter.notifyDataSetChanged();
        imageGridAdapter.notifyDataSetChanged();
    }
}
