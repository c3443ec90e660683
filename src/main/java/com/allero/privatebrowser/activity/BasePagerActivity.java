/*
 * Abstract full-screen gallery over a ViewPager. Subclasses fill the pager and supply delete,
 * export and the export album name. This class owns the layout, the toggling of the action bar and
 * system UI, and the handling of the delete and export menu items, with export asking for
 * confirmation before exportCurrentMedia runs. The current page is saved with the instance state
 * and copied back into the intent's media_index extra on recreation, where subclasses read their
 * start position.
 */
package com.allero.privatebrowser.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.allero.privatebrowser.ControlDisplay;
import com.allero.privatebrowser.R;

public abstract class BasePagerActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, ControlDisplay {

    public static final String TAG = BasePagerActivity.class.getCanonicalName();

    /**
     * Bundle key for the saved pager index; reading it with a default of -1 tells whether a
     * position was saved.
     */
    public static final String GALLERY_POSITION = "gallery_position";

    protected Handler handler;
    protected ViewPager galleryViewPager;

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public abstract String getExportBucketNameOfCurrentItem();

    public BasePagerActivity() {
    }

    /**
     * Low profile dims the navigation bar and fullscreen hides the status bar; both are reapplied
     * on every page change and whenever controls are hidden.
     */
    final int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    protected abstract void exportCurrentMedia();

    protected void goFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        setContentView(R.layout.activity_gallery_pager);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));

        galleryViewPager = findViewById(R.id.gallery_view_pager);
        galleryViewPager.addOnPageChangeListener(this);

        // The gallery opens with controls hidden, so isShowing is false until showControls is
        // called.
        getSupportActionBar().hide();

        // Example: rotating while on page 3 saves 3 under GALLERY_POSITION, and this line
        // overwrites media_index with 3, so the reloaded pager reopens on the same page.
        if (savedInstanceState != null && savedInstanceState.getInt(GALLERY_POSITION, -1) != -1) {
            getIntent().putExtra("media_index", savedInstanceState.getInt(GALLERY_POSITION));
        }
    }

    protected abstract boolean onDelete();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // The subclass does its own confirming inside onDelete; the export check below does
            // not match, so control then reaches the superclass handler.
            onDelete();
        }
        if (item.getItemId() == R.id.export) {
            final String dirName = getExportBucketNameOfCurrentItem();


            new AlertDialog.Builder(BasePagerActivity.this)
                    .setTitle(getString(R.string.export_media))
                    .setMessage("Export media to \"" + dirName + "\" album?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            exportCurrentMedia();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isShowing() {
        return getSupportActionBar().isShowing();
    }

    @Override
    public void hideControls() {
        getSupportActionBar().hide();
        goFullScreen();
    }

    @Override
    public void showControls() {
        getSupportActionBar().show();
    }

    @Override
    public void onPageSelected(int position) {
        goFullScreen();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Saved only when the pager exists; otherwise nothing is stored, and onCreate leaves
        // media_index as it was.
        if (galleryViewPager != null) {
            outState.putInt(GALLERY_POSITION, galleryViewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }
}
