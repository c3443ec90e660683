/*
 * Lets the user pick items from one external media folder and returns their content URIs to the
 * calling activity. onCreate collects the images and videos of the folder named by the bucket_id
 * argument, sorts them newest first and wraps each as an ExternalMediaFile in an in-memory album.
 * onResume attaches a grid adapter over that album and starts an action mode whose menu offers
 * select all and done. Done, after a one-time confirmation, sends the selected URIs back and
 * finishes the activity. Ending the action mode, including on pause, pops the fragment back stack.
 */
package com.allero.privatebrowser.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.adapter.ExternalGalleryAdapter;
import com.allero.privatebrowser.adapter.GalleryAdapter;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Lets the user select media from an external album and returns the selected URIs
 */
public class ExternalMediaPickerFragment extends Fragment implements GalleryAdapter.ItemSelectedListener, ActionMode.Callback {

    public static final String TAG = ExternalMediaPickerFragment.class.getCanonicalName();

    final String[] columns = {MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.Images.Media.DATE_TAKEN};
    /**
     * Holds the ExternalMediaFile items built in onCreate; a new adapter reads it on each resume.
     */
    Album album = new Album();
    /**
     * Pairs of content URI string and DATE_TAKEN, gathered from both queries before the merged
     * sort.
     */
    List<Pair<String, Long>> mediaUriStrsByDate = new ArrayList<>();
    private RecyclerView recyclerView;
    private ExternalGalleryAdapter adapter;
    private ActionMode actionMode;

    private void addMediaUrisToList(String bucket, Uri content) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Selects rows whose BUCKET_ID equals the given id, newest first; that order only holds
        // within one query, so onCreate sorts again after merging.
        Cursor cursor = contentResolver.query(content, columns, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{bucket},
                MediaStore.Images.Media.DATE_TAKEN + " desc");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri uri = Uri.withAppendedPath(content, id);
                String type = contentResolver.getType(uri);
                // A row is kept only if the content resolver reports a MIME type for its URI; rows
                // with a null or empty type are skipped.
                if (!TextUtils.isEmpty(type)) {
                    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    mediaUriStrsByDate.add(new Pair<>(uri.toString(), date));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Reads the selection from the adapter, sorts it newest first and returns it under the
     * selected_media extra as a String array with RESULT_OK.
     */
    private void setResultAndFinish() {
        Intent result = new Intent();
        List<String> uriStrs = new LinkedList<>();
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();

        Set<MediaFile> mediaFiles = adapter.getSelected();

        List<ExternalMediaFile> sortedExternalMediaFiles = new LinkedList<>();
        for (MediaFile mediaFile : mediaFiles) {
            // Each selected item is cast to ExternalMediaFile, which holds because onCreate fills
            // the album only with that type.
            sortedExternalMediaFiles.add((ExternalMediaFile) mediaFile);
        }
        Collections.sort(sortedExternalMediaFiles, new Comparator<MediaFile>() {
            @Override
            public int compare(MediaFile o1, MediaFile o2) {
                ExternalMediaFile file1 = (ExternalMediaFile) o1;
                ExternalMediaFile file2 = (ExternalMediaFile) o2;
                // Comparing the second date to the first gives descending order: dates 100, 300,
                // 200 come out as 300, 200, 100.
                return file2.dateTaken.compareTo(file1.dateTaken);
            }
        });

        for (ExternalMediaFile externalMediaFile : sortedExternalMediaFiles) {
            uriStrs.add(externalMediaFile.getUri().toString());
        }

        result.putExtra("selected_media", uriStrs.toArray(new String[uriStrs.size()]));
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The confirmation dialog appears only until the user accepts it once; after that the
        // confirmed_import preference stays true and later done taps finish at once.
        if (item.getItemId() == R.id.done) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (!sp.getBoolean("confirmed_import", false)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                // set title
                alertDialogBuilder.setTitle(R.string.confirm_import_title);
                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.confirm_import_message)
                        .setPositiveButton(R.string.import_sentencecase, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Stores the flag before finishing; cancel just dismisses the
                                // dialog and leaves selection mode open with the selection intact.
                                sp.edit().putBoolean("confirmed_import", true).apply();
                                setResultAndFinish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

            } else {
                setResultAndFinish();
            }
        } else if (item.getItemId() == R.id.select_all){
            // notifyDataSetChanged redraws every cell so the new selection shows, and the title is
            // then set from the new selection size.
            adapter.selectAll();
            adapter.notifyDataSetChanged();
            String label = UiUtils.getSelectedQuantityString(getResources(), adapter.getSelected().size());
            actionMode.setTitle(label);
        }
        // Returns true for every item, marking the click as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments holding a bucket_id; without arguments getArguments() returns null
        // and this line throws.
        String bucket = getArguments().getString("bucket_id");

        addMediaUrisToList(bucket, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        addMediaUrisToList(bucket, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        // Images and videos arrive as two separately sorted runs, so the merged list is sorted
        // again by date, newest first.
        Collections.sort(this.mediaUriStrsByDate, new Comparator<Pair<String, Long>>() {
            @Override
            public int compare(Pair<String, Long> o1, Pair<String, Long> o2) {
                return o2.second.compareTo(o1.second);
            }
        });

        // Album order follows the sorted list, so the grid shows the newest item first.
        for (Pair<String, Long> pair : mediaUriStrsByDate) {
            album.getMediaFiles().add(new ExternalMediaFile(Uri.parse(pair.first), pair.second));
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Hides the app bar while selection mode is up and keeps the mode so onSelected and select
        // all can set its title; the activity must be an AppCompatActivity with a support action
        // bar.
        mode.getMenuInflater().inflate(R.menu.cab_menu_gallery, menu);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.hide();
        actionMode = mode;
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_external_media_picker, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // The column count comes from the gallery_span_count integer resource, so it can differ by
        // configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.gallery_span_count), GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.show();
        // Closing selection mode also leaves this screen, whether the user dismisses the mode or
        // onPause finishes it.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (actionMode != null) {
            // Finishing here runs onDestroyActionMode, which shows the app bar again and pops the
            // back stack.
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is made each resume over the same album, in select mode, and it reports
        // taps back to onSelected.
        adapter = new ExternalGalleryAdapter(getActivity(), recyclerView, album,
                GalleryAdapter.PickerMode.SELECT, this);
        recyclerView.setAdapter(adapter);
        // always start in selection mode
        getActivity().startActionMode(this);
    }

    @Override
    public void onSelected(int selectedItemPosition, String mediaFileId) {
        // Relies on actionMode having been set when onResume started the action mode.
        String label = UiUtils.getSelectedQuantityString(getResources(), adapter.getSelected().size());
        actionMode.setTitle(label);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the platform the menu was not changed.
        return false;
    }

    /**
     * Needed to store temporary image information
     */
    public static class ExternalMediaFile extends MediaFile {

        private Uri uri;
        /**
         * Boxed so the comparator in setResultAndFinish can call compareTo on it.
         */
        private Long dateTaken;

        public ExternalMediaFile(Uri uri, Long dateTaken) {
            // The parent's three constructor values are all null; this subclass carries only the
            // URI and the date.
            super(null, null, null);
            this.uri = uri;
            this.dateTaken = dateTaken;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
    }
}
