/*
 * Shows the stored albums, minus the one whose id is passed in, in a list the user can pick from.
 * It works either as an alert dialog with a cancel button or embedded as a plain view. onCreate
 * reads the album id and an optional title from the arguments. Each onResume queries the album
 * store, sorts the albums by order number and fills a new list adapter whose selections go to the
 * hosting activity.
 */
package com.allero.privatebrowser.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.adapter.GalleryListAdapter;
import com.allero.privatebrowser.model.Album;
import com.colintmiller.simplenosql.DataComparator;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A dialog used to display the list of albums, except the current one, to choose from
 */
public class GalleryListDialogFragment extends DialogFragment {

    public static final String TAG = GalleryListDialogFragment.class.getCanonicalName();

    private View rootView;
    private RecyclerView recyclerView;
    private String albumId;
    private String title;

    private void inflateView(LayoutInflater inflater) {
        // Inflated with no parent because the dialog builder or the fragment container attaches it
        // later.
        rootView = inflater.inflate(R.layout.dialog_gallery_list, null);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments both fields stay null: the dialog gets a null title and no album is
        // excluded, since equals(null) is false for every id.
        if (bundle != null) {
            albumId = bundle.getString("album_id");
            // A missing title key falls back to the move-media-to string.
            title = bundle.getString("title", getString(R.string.move_media_to));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view must exist before setView, so it is inflated here rather than in onCreateView.
        inflateView(inflater);

        builder.setView(rootView);

        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the view already came from onCreateDialog, so the base implementation is
        // used; otherwise the same layout is inflated for embedding.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            inflateView(inflater);
            return rootView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getAlbumQueryBuilder()
                .orderBy(new DataComparator<Album>() {
                    @Override
                    public int compare(NoSQLEntity<Album> lhs, NoSQLEntity<Album> rhs) {
                        // Ascending by order number: albums numbered 3, 1, 2 are listed as 1, 2,
                        // 3.
                        return Long.valueOf(lhs.getData().getOrderNumber())
                                .compareTo(rhs.getData().getOrderNumber());
                    }
                }).retrieve(new RetrievalCallback<Album>() {
            @Override
            public void retrievedResults(List<NoSQLEntity<Album>> data) {
                Timber.d("retrieved album count: " + data.size());
                List<Album> list = new ArrayList<>();
                for (NoSQLEntity<Album> entity : data) {
                    // Leaves out the current album by comparing each store entity id with the
                    // album_id argument.
                    if (!entity.getId().equals(albumId)) {
                        list.add(entity.getData());
                    }
                }
                // The hosting activity must implement GalleryListAdapter.OnItemSelectedListener or
                // this cast throws ClassCastException.
                GalleryListAdapter galleryListAdapter = new GalleryListAdapter(recyclerView, getActivity(), list,
                        (GalleryListAdapter.OnItemSelectedListener) getActivity(), false);
                recyclerView.setAdapter(galleryListAdapter);
            }
        });
    }

}
