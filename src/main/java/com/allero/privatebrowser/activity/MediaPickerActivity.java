package com.allero.privatebrowser.activity;

import android.os.Bundle;

import com.allero.privatebrowser.adapter.GalleryListAdapter;
import com.allero.privatebrowser.fragment.ExternalAlbumPickerFragment;
import com.allero.privatebrowser.fragment.ExternalMediaPickerFragment;
import com.allero.privatebrowser.model.Album;

/**
 * Picks media from the device: its albums, then an album's media. ExternalMediaPickerFragment
 * returns the picked media to the caller as the result.
 */
public class MediaPickerActivity extends BaseActionBarActivity implements GalleryListAdapter.OnItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new ExternalAlbumPickerFragment()).commit();
        }
    }

    @Override
    public void onItemSelected(Album album) {
        ExternalMediaPickerFragment fragment = new ExternalMediaPickerFragment();
        Bundle args = new Bundle();
        args.putString("bucket_id", album.getId());
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }
}
