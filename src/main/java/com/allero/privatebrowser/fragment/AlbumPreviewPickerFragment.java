/*
 * Shows the items of one album in a grid, with item selection switched off. onCreateView reads the
 * album id from the arguments and sets the grid layout. It then loads that album by entity id from
 * the application's bucket. The callback keeps the album, puts its name in the activity title, and
 * builds a GalleryAdapter in picker mode NONE.
 */
package com.allero.privatebrowser.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.adapter.GalleryAdapter;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.util.UiUtils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.util.List;

public class AlbumPreviewPickerFragment extends Fragment implements GalleryAdapter.ItemSelectedListener
{

    public static final String TAG = AlbumPreviewPickerFragment.class.getCanonicalName();

    private Album         album;
    private String        albumId;
    private GalleryAdapter  adapter;
    private RecyclerView  recyclerView;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.fragment_gallery_preview_picker, container, false );

        // The arguments must exist and carry "album_id"; if there are no arguments at all, this
        // line throws a NullPointerException.
        albumId = getArguments().getString( "album_id" );

        recyclerView = rootView.findViewById( R.id.recycler_view );
        // The layout manager is set now because the adapter only arrives later, from the
        // asynchronous retrieve.
        recyclerView.setLayoutManager( UiUtils.getGridLayoutManager( getActivity() )  );

        fetchAlbumAndUpdate();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void fetchAlbumAndUpdate()
    {
        // The query is narrowed to a single entity id, so at most the one matching album is
        // expected back.
        NoSQL.with( getActivity() )
                .using( Album.class )
                .bucketId( Application.getBucketId() )
                .entityId( albumId )
                .retrieve( new RetrievalCallback<Album>()
                {
                    @Override
                    public void retrievedResults( List<NoSQLEntity<Album>> data )
                    {
                        // Only the first result is used; an empty result list throws
                        // IndexOutOfBoundsException here.
                        album = data.get( 0 ).getData();
                        AlbumPreviewPickerFragment.this.getActivity().setTitle( album.getName() );
                        updateGallery( GalleryAdapter.PickerMode.NONE );
                    }
                } );
    }

    private void updateGallery( GalleryAdapter.PickerMode pickerMode )
    {
        // Each call replaces the RecyclerView's adapter with a new one built from the current
        // album and mode, and this fragment is passed in as the selection listener.
        adapter = new GalleryAdapter( getActivity(), recyclerView, album, pickerMode, this );

        recyclerView.setAdapter( adapter );
    }

    @Override
    public void onSelected( int adapterPosition, String itemId )
    {
    }

}
