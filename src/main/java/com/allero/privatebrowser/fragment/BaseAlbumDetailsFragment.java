package com.allero.privatebrowser.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allero.privatebrowser.R;

/**
 * The album form: name, password and its confirmation, and a thumbnail.
 */
public class BaseAlbumDetailsFragment extends Fragment {

    protected View rootView;
    protected ImageView thumbImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_details, container, false);
        thumbImageView = rootView.findViewById(R.id.thumb);
        return rootView;
    }
}
