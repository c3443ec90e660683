/*
 * Builds one album entry per media folder found in the device's external images and videos, then
 * lists the folders for picking. onCreate runs two MediaStore queries, images then videos, and
 * folds every row into a map keyed by folder display name. Each entry keeps the folder id and the
 * newest item seen as its preview. onResume copies the map's values into a list adapter whose
 * selections go to the hosting activity.
 */
package com.allero.privatebrowser.fragment;

import android.app.Fragment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.adapter.GalleryListAdapter;
import com.allero.privatebrowser.model.Album;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists the external image and video albums (buckets) to pick from
 */
public class ExternalAlbumPickerFragment extends Fragment {

    public static final String TAG = ExternalAlbumPickerFragment.class.getCanonicalName();

    /**
     * Projection shared by both queries; only the bucket name, bucket id, _ID and DATE_TAKEN are
     * read below.
     */
    final String[] columns = {MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.Images.Media.DATE_TAKEN};

    private RecyclerView recyclerView;
    /**
     * Insertion-ordered, so folders appear in the order first met: image folders first, then
     * folders found only among videos. Folders with the same display name share one entry.
     */
    private LinkedHashMap<String, Album> buckets = new LinkedHashMap<>();

    /**
     * Overwrites all four album values, so calling it again on an existing album moves its preview
     * to the given item.
     */
    private void fillAlbum(Uri uri, String bucketName, long dateTaken, long bucketId,
                           String id, ExternalAlbum album) {
        album.setName(bucketName);
        album.setId(String.valueOf(bucketId));
        album.previewImageUri = Uri.withAppendedPath(uri, id);
        album.dateTaken = dateTaken;
    }

    private void getBuckets(Uri content) {
        // Rows come sorted by DATE_TAKEN ascending; a null cursor leaves the map unchanged.
        Cursor cursor = getActivity().getContentResolver().query(content, columns, null, null, MediaStore.Images.Media.DATE_TAKEN);
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                if (!buckets.containsKey(bucket)) {
                    ExternalAlbum album = new ExternalAlbum();
                    fillAlbum(content, bucket, date, bucketId, String.valueOf(id), album);
                    buckets.put(bucket, album);
                } else {
                    ExternalAlbum album = (ExternalAlbum) buckets.get(bucket);
                    // Keeps the newest item as preview. With rows dated 100 then 200 in one
                    // folder, the first creates the album at 100 and the second, being later,
                    // refills it with its own id and 200. An equal date keeps the earlier row.
                    if (album.dateTaken < date) {
                        fillAlbum(content, bucket, date, bucketId, id, album);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Video rows go through the same map, so a newer video replaces an image preview in a
        // shared folder.
        getBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_media_picker, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh list and adapter are made on each resume; the host activity must implement
        // GalleryListAdapter.OnItemSelectedListener or the cast throws.
        List<Album> albumList = new ArrayList<>();
        albumList.addAll(buckets.values());
        GalleryListAdapter galleryListAdapter = new GalleryListAdapter(recyclerView, getActivity(), albumList,
                (GalleryListAdapter.OnItemSelectedListener) getActivity(), false);
        recyclerView.setAdapter(galleryListAdapter);
    }

    /**
     * Needed to store temporary image information
     */
    private static class ExternalAlbum extends Album {

        /**
         * Filled from the folder's newest row so far; dateTaken is the value that later rows are
         * compared against.
         */
        private Uri previewImageUri;
        private long dateTaken;

        @Override
        public Uri getPreviewImageUri() {
            return previewImageUri;
        }

        @Override
        @Nullable
        public String getListDisplayName() {
            return getName();
        }

        @Override
        @NonNull
        public PreviewImageType getPreviewImageType() {
            return PreviewImageType.PICKED;
        }
    }

}
