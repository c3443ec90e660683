/*
 * Shows the media of one stored album in a swipeable pager, one ImageDetailFragment per item, and
 * lets the user delete, copy, share, export or save an edited version of the current item.
 * onCreate asks NoSQL for the album, and retrievedResults fills the pager, so `album` stays null
 * until that callback arrives. Most actions index album.getMediaFiles() by the pager's current
 * item, so the list and the adapter must stay in step: each change to the list is followed by
 * saving the album and calling updateAdapter. setResult(MEDIA_UPDATED) tells the caller that
 * something changed. Temp files made for sharing are kept in sharedFiles and deleted when the
 * share request returns.
 */
package com.allero.privatebrowser.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.adapter.GalleryListAdapter;
import com.allero.privatebrowser.fragment.GalleryListDialogFragment;
import com.allero.privatebrowser.fragment.GalleryShareDialog;
import com.allero.privatebrowser.fragment.ImageDetailFragment;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.task.CopyMediaTask;
import com.allero.privatebrowser.task.DeleteMediaTask;
import com.allero.privatebrowser.task.ExportMediaTask;
import com.allero.privatebrowser.task.ShareMediaTask;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

import timber.log.Timber;

public class GalleryPagerActivity extends BasePagerActivity implements RetrievalCallback<Album>, View.OnClickListener,
        GalleryListAdapter.OnItemSelectedListener {

    /**
     * Tag under which the copy dialog is shown; onItemSelected uses it to find and dismiss that
     * dialog.
     */
    private static final String DIALOG_TAG = "dialog";
    public static final String TAG = GalleryPagerActivity.class.getCanonicalName();
    /**
     * Intent extra naming the item to open; retrievedResults prefers it over the "media_index"
     * extra.
     */
    public static final String MEDIA_UUID = "media_uuid";
    /**
     * Null until retrievedResults runs; position i in its media list is page i of the pager.
     */
    protected Album album;
    /**
     * Request code that onActivityResult matches to offer saving an edited image.
     */
    public static final int EDIT_IMAGE_REQUEST_CODE = 3001;
    /**
     * Output of the image editor, read by both save choices in onActivityResult.
     */
    private File editOutputFile;
    /**
     * Album entry being edited; "save over original" repoints its path, "save as a copy" copies
     * its bucket and folder.
     */
    private MediaFile editMediaFile;
    /**
     * Screen-off listener; onResume unregisters it.
     */
    private BroadcastReceiver screenOffReceiver;
    /**
     * Temp files produced by ShareMediaTask, deleted and cleared once the SHARE_MEDIA_REQUEST_CODE
     * result comes back.
     */
    private List<File> sharedFiles = new LinkedList<>();

    /**
     * Result code set after any change so the caller can reload its album view.
     */
    public static final int MEDIA_UPDATED = 100;

    /**
     * Null-checked before use, since the menu may not have been created yet.
     */
    private Menu optionsMenu;

    /**
     * Opens the pager on the media item with this uuid, in the album that holds it: with no
     * "album_id" extra the whole bucket is retrieved.
     */
    public static Intent createUuidIntent(Context context, String mediaUuid) {
        Intent intent = new Intent(context, GalleryPagerActivity.class);
        intent.putExtra(MEDIA_UUID, mediaUuid);
        return intent;
    }

    /**
     * Enables Edit only when the item at this position is an image by its file name, so paging to
     * a video disables it; does nothing while the menu or its Edit item is absent.
     */
    private void updateMenuAvailability(int position) {
        if (optionsMenu != null && optionsMenu.findItem(R.id.edit) != null) {
            UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromFileName(album.getMediaFiles().get(position)
                    .getFilePath());
            optionsMenu.findItem(R.id.edit).setEnabled(mediaType == UiUtils.MediaType.IMAGE);
        }
    }

    @Override
    protected void exportCurrentMedia() {
        // Set before the export starts, so the caller sees a change even if the activity closes
        // mid-export.
        setResult(MEDIA_UPDATED);
        final ProgressDialog progressDialog = UiUtils.createProgressDialog(this,
                getString(R.string.exporting_media));

        progressDialog.show();

        final ExportMediaTask exportMediaTask = new ExportMediaTask(this) {
            @Override
            protected void onPostExecute(List<MediaFile> mediaFiles) {
                progressDialog.dismiss();
            }

            @Override
            protected void onProgressUpdate(BigDecimal... progress) {
                // Progress arrives as a fraction and is scaled to a percent and truncated, e.g.
                // 0.425 gives 42.5 and then 42.
                progressDialog.setProgress(progress[0].multiply(new BigDecimal(100)).intValue());
            }
        };

        exportMediaTask.execute(getCurrentMediaFile());

    }

    @Override
    public String getExportBucketNameOfCurrentItem() {
        // Bucket the current item originally came from, used as the export destination name.
        return getCurrentMediaFile().getOrigBucketName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.v("onActivityResult: " + requestCode + " resultCode: " + resultCode);
        Utils.logIntent(TAG, data);
        // Only a successful edit that reports "bitmap-changed" as true leads to the save prompt;
        // any other result falls through to the branches below.
        if (requestCode == EDIT_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getBooleanExtra
                ("bitmap-changed", false)) {
            Timber.v("done editing image: " + editOutputFile.getAbsolutePath());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.save));
            builder.setMessage(getString(R.string.save_copy_save_original));
            // Replaces the original: writes the edit to a new file, removes the old thumbnails and
            // file, and points the same album entry at the new path, so it keeps its place in the
            // list.
            builder.setNegativeButton(getString(R.string.save_over_original), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        String editedMediaPath = editMediaFile.getFilePath();

                        Timber.d("updating: " + editedMediaPath);
                        // New name is the current time in milliseconds plus the old extension,
                        // e.g. "1234.jpg", placed in the original-media directory.
                        final File newMediaFile = new File(Application.getInstance().getOrigMediaDir(), System.currentTimeMillis() + "." + FilenameUtils.getExtension(editedMediaPath));

                        Application.getInstance().getMediaManager().saveMedia(editOutputFile, newMediaFile);

                        // delete any old thumbnails
                        for (File thumbFile : Application.getInstance().getThumbsMediaDir().listFiles((FileFilter) new WildcardFileFilter(FilenameUtils.getBaseName
                                (editedMediaPath) + "*"))) {
                            Timber.d("deleting: " + thumbFile.getAbsolutePath());
                            thumbFile.delete();
                        }

                        // delete the old file
                        Timber.d("deleting: " + editedMediaPath);
                        File origMediaFile = new File(editedMediaPath);
                        if (origMediaFile.exists()) {
                            origMediaFile.delete();
                        }

                        // The album is saved only after the entry holds the new path, so the
                        // stored copy never points at the deleted file.
                        editMediaFile.setFilePath(newMediaFile.getAbsolutePath());
                        Application.getAlbumQueryBuilder().save(new NoSQLEntity<Album>(Application.getBucketId(),
                                album.getId(), album));

                        // Rebuilds the pages so the current page reloads from the new path.
                        updateAdapter();
                        setResult(MEDIA_UPDATED);

                        clearExternalCache();

                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            });

            // Keeps the original and adds the edit as a new entry right after the current item, in
            // the same bucket, with a timestamped name in the original's folder.
            builder.setNeutralButton(getString(R.string.save_as_a_copy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String editedMediaPath = editMediaFile.getFilePath();

                        final File newMediaFile = new File(Application.getInstance().getOrigMediaDir(), System.currentTimeMillis() + "." + FilenameUtils.getExtension(editedMediaPath));
                        // The folder part of the original path is kept and only the file name is
                        // new, e.g. "/dir/old.jpg" becomes "/dir/<millis>.jpg".
                        String newOrigFilePath = FilenameUtils.getFullPath(editMediaFile.getOrigFilePath())
                                + System.currentTimeMillis() + "." + FilenameUtils.getExtension(editedMediaPath);
                        Timber.d("newOrigFilePath: " + newOrigFilePath);

                        MediaFile newMedia = new MediaFile(newMediaFile.getAbsolutePath(), newOrigFilePath, editMediaFile.getOrigBucketName());

                        Application.getInstance().getMediaManager().saveMedia(editOutputFile, newMediaFile);
                        // Inserting at current + 1 makes the copy the next page.
                        album.getMediaFiles().add(galleryViewPager.getCurrentItem() + 1, newMedia);
                        Application.getAlbumQueryBuilder().save(new NoSQLEntity<Album>(Application.getBucketId(),
                                album.getId(), album));

                        // Read before updateAdapter so the pager can then move one page forward
                        // onto the new copy.
                        int currentMediaIndex = galleryViewPager.getCurrentItem();
                        updateAdapter();
                        galleryViewPager.setCurrentItem(currentMediaIndex + 1);
                        setResult(MEDIA_UPDATED);

                        clearExternalCache();

                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            });
            // The cancel button just closes the dialog and leaves both the album and the edit
            // output untouched.
            builder.setPositiveButton(android.R.string.cancel, null);
            builder.create().show();
        } else if (requestCode == Constants.SHARE_MEDIA_REQUEST_CODE) {
            // clear any temp files
            for (File sharedFile : sharedFiles) {
                Timber.d("deleting temp file: " + sharedFile.getAbsolutePath());
                if (sharedFile.exists()) {
                    sharedFile.delete();
                }
            }
            // Cleared so the next share starts with an empty list.
            sharedFiles.clear();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Deletes every external cache directory. From KitKat onward this covers all volumes, before
     * that only the primary one. Null entries, such as unmounted storage, are skipped, and each
     * failure is logged without stopping the loop.
     */
    private void clearExternalCache() {
        File[] cleanUpDirs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            cleanUpDirs = getExternalCacheDirs();
        } else {
            cleanUpDirs = new File[]{getExternalCacheDir()};
        }

        for (File file : cleanUpDirs) {
            if (file != null) {
                try {
                    Timber.v("clearing: " + file.getAbsolutePath());
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        }
    }

    /**
     * Routes the delete and share buttons; other view ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                onDelete();
                break;

            case R.id.share:
                onShare();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Absent when the activity is started from createUuidIntent, in which case
        // retrievedResults picks the album holding the uuid.
        String albumId = extras.getString("album_id");

        // Asynchronous; the result arrives in retrievedResults, which sets up the pager.
        NoSQL.with(this).using(Album.class).bucketId(Application.getBucketId()).entityId(albumId).retrieve(this);

        // setup listener for selection changes
        galleryViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Title shows 1-based positions, e.g. page index 0 shows as 1.
                setActionBarTitle(position + 1);
            }
        });
    }

    /**
     * Valid only after retrievedResults has set album.
     */
    private MediaFile getCurrentMediaFile() {
        return album.getMediaFiles().get(galleryViewPager.getCurrentItem());
    }

    /**
     * Callback Method: receives the stored album, then shows its media in the pager starting at the
     * requested item.
     */
    @Override
    public void retrievedResults(List<NoSQLEntity<Album>> queryResults) {

        // Skips the update if the activity is closing; isDestroyed exists only from API 18, so
        // older devices check isFinishing alone.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !isDestroyed()) && !isFinishing()) {
            // First result is the default album; at least one result is expected.
            album = queryResults.get(0).getData();
            // When a uuid was given, the album holding it replaces the default; if several hold
            // it, the last one wins.
            for (NoSQLEntity<Album> entity : queryResults) {
                for (MediaFile mediaFile : entity.getData().getMediaFiles()) {
                    if (mediaFile.getUuid() != null && mediaFile.getUuid().equals(getIntent().getStringExtra(MEDIA_UUID))) {
                        album = entity.getData();
                    }
                }
            }
            galleryViewPager.setAdapter(new GalleryPagerAdapter(album.getMediaUriStrs()));
            int mediaIndex;
            // A uuid not found in the album falls back to index 0; without a uuid, "media_index"
            // is used, defaulting to 0.
            if (getIntent().hasExtra(MEDIA_UUID)) {
                // retrieve media index from image uuid
                String mediaUuid = getIntent().getStringExtra(MEDIA_UUID);
                mediaIndex = 0;
                List<MediaFile> mediaFileList = album.getMediaFiles();
                for (int i = 0; i < mediaFileList.size(); i++) {
                    MediaFile mediaFile = mediaFileList.get(i);
                    if (mediaUuid.equals(mediaFile.getUuid())) {
                        mediaIndex = i;
                        break;
                    }
                }

            } else {
                mediaIndex = getIntent().getIntExtra("media_index", 0);
            }
            // Title and menu are set here too, since setCurrentItem on a fresh adapter may not
            // call the page listener.
            galleryViewPager.setCurrentItem(mediaIndex);
            setActionBarTitle(mediaIndex + 1);
            updateMenuAvailability(mediaIndex);

        }
    }

    private final class GalleryPagerAdapter extends FragmentPagerAdapter {

        private List<String> mediaFiles;

        GalleryPagerAdapter(List<String> mediaFiles) {
            super(getSupportFragmentManager());
            this.mediaFiles = mediaFiles;
        }

        @Override
        public int getCount() {
            return mediaFiles.size();
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            androidx.fragment.app.Fragment fragment = new ImageDetailFragment();
            Bundle args = new Bundle();
            String mediaPath = mediaFiles.get(position);
            args.putString("media_path", Uri.parse(mediaPath).getPath());
            fragment.setArguments(args);

            return fragment;
        }
    }

    private void onShare() {

        // Opens the share bottom sheet under the tag "bottom_sheet".
        GalleryShareDialog dialog = GalleryShareDialog.newInstance(1);
        dialog.show(getSupportFragmentManager(), "bottom_sheet");

    }

    /**
     * Handles on click request on trash icon, shows alert dialog asking user if they want to
     * continue deleting the photo or not. If yes, the photo is deleted, the album is saved
     * and if the album is then empty the activity finishes.
     * If no, the dialog will end and remain on the current image.
     */
    @Override
    protected boolean onDelete() {
        UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromFileName(getCurrentMediaFile().getFilePath());
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(mediaType == UiUtils.MediaType.VIDEO ? R.string.delete_video_confirm : R.string
                .delete_photo_confirm).setPositiveButton
                (android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Index is read when the user confirms, so the item deleted is the one on
                        // screen then.
                        int currentMediaIndex = galleryViewPager.getCurrentItem();
                        // delete the file
                        MediaFile mediaFile = album.getMediaFiles().get(currentMediaIndex);

                        // The file is deleted in the background while the album entry is removed
                        // right away below.
                        new DeleteMediaTask().execute(mediaFile);
                        // delete the file path from the album, but don't delete the file b/c that was done above asynchronously.

                        album.getMediaFiles().remove(mediaFile);

                        // The adapter is rebuilt only once the save has finished, so the pager
                        // never shows a list the store lacks.
                        NoSQL.with(GalleryPagerActivity.this).using(Album.class).addObserver(new OperationObserver() {
                            @Override
                            public void hasFinished() {
                                // update the adapter only when the album has been written to NoSQL
                                updateAdapter();
                                setResult(MEDIA_UPDATED);
                                // close the activity if it was the last image
                                if (album.getMediaFiles().isEmpty()) {
                                    finish();
                                }
                            }
                        }).save(new NoSQLEntity<Album>(Application.getBucketId(), album.getId(), album));

                    }


                }).setNegativeButton(android.R.string.no, null).show();

        // Returns at once; deletion happens only if the user confirms.
        return true;
    }

    /**
     * Replaces the adapter with one built from the current list and restores the page, clamped to
     * the last index, e.g. page 4 with 4 items left becomes page 3.
     */
    private void updateAdapter() {
        int currentItem = galleryViewPager.getCurrentItem();
        galleryViewPager.setAdapter(new GalleryPagerAdapter(album.getMediaUriStrs()));
        galleryViewPager.setCurrentItem(Math.min(currentItem, album.getMediaUriStrs().size() - 1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.edit) {
            return true;
        } else if (item.getItemId() == R.id.copy) {
            DialogFragment galleryListDialogFragment = new GalleryListDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("album_id", album.getId());
            bundle.putString("title", getString(R.string.copy_media_to));
            galleryListDialogFragment.setArguments(bundle);
            galleryListDialogFragment.show(getFragmentManager(), DIALOG_TAG);
            return true;
        } else if (item.getItemId() == R.id.open_in_app) {

            final ProgressDialog progressDialog = UiUtils.createProgressDialog(this,
                    getString(R.string.prepping_files));


            progressDialog.show();

            final ShareMediaTask shareMediaTask = new ShareMediaTask(this, this) {
                @Override
                protected void onPostExecute(List<File> files) {
                    // Base handling runs first, then the dialog is closed and the produced files
                    // are recorded for cleanup.
                    super.onPostExecute(files);
                    progressDialog.dismiss();
                    sharedFiles.addAll(files);
                }

                @Override
                protected void onProgressUpdate(BigDecimal... progress) {
                    progressDialog.setProgress(progress[0].multiply(new BigDecimal(100)).intValue());
                }
            };
            shareMediaTask.execute(getCurrentMediaFile());

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Adds the Edit menu refresh to the base page handling.
        updateMenuAvailability(position);
    }

    /**
     * Copies the current item into the chosen album in the background, then closes the copy dialog
     * found by DIALOG_TAG.
     */
    @Override
    public void onItemSelected(Album album) {
        MediaFile mediaFile = getCurrentMediaFile();
        CopyMediaTask task = new CopyMediaTask(album);
        task.execute(mediaFile);
        Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment) prev).dismiss();
            }
        }
    }

    /**
     * Fills the downloads_title pattern with the 1-based position and the page count, e.g. 3 and
     * 10; the adapter must already be set.
     */
    private void setActionBarTitle(int position) {
        getSupportActionBar().setTitle(MessageFormat.format(getString(R.string
                .downloads_title), String.valueOf(position), String.valueOf(galleryViewPager.getAdapter().getCount())));
    }

    /**
     * When the screen turns off, relaunches this activity on top of the stack (clearing anything above it),
     * keeping the current page.
     */
    private void startListeningForScreenOff() {
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timber.i("screenOff detected.  clearing top");
                Intent relaunchIntent = new Intent(GalleryPagerActivity.this, GalleryPagerActivity.class);
                relaunchIntent.putExtras(getIntent().getExtras());
                ViewPager pager = galleryViewPager;
                if (pager != null) {
                    // Current page is passed on so the relaunched activity opens on the same item.
                    relaunchIntent.putExtra("media_index", pager.getCurrentItem());
                }
                // CLEAR_TOP removes any activities above an existing instance of this screen.
                relaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(relaunchIntent);
                try {
                    // The receiver removes itself after firing once; errors are logged.
                    unregisterReceiver(this);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        };
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Drops the screen-off listener once the activity is back in front; unregistering a
        // receiver already removed throws, and that is only logged.
        if (screenOffReceiver != null) {
            try {
                unregisterReceiver(screenOffReceiver);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

}
