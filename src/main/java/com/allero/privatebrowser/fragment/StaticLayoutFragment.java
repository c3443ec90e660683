/*
 * Shows a layout resource chosen by the caller, passing its id through the fragment arguments so
 * it survives recreation. If the layout contains a to_link TextView, every link pattern in its
 * text is made clickable.
 */
package com.allero.privatebrowser.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.allero.privatebrowser.R;

public class StaticLayoutFragment extends Fragment {

    public static final String LAYOUT_ID = "layout_id";

    public static StaticLayoutFragment newInstance(int layoutId) {
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ID, layoutId);
        StaticLayoutFragment staticLayoutFragment = new StaticLayoutFragment();
        staticLayoutFragment.setArguments(args);
        return staticLayoutFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are set only by newInstance; a fragment built with the bare constructor has
        // none and fails here.
        int layoutId = getArguments().getInt(LAYOUT_ID);
        ViewGroup view = (ViewGroup) inflater.inflate(layoutId, container, false);
        TextView toLink = view.findViewById(R.id.to_link);
        if (toLink != null) {
            Linkify.addLinks(toLink, Linkify.ALL);
        }
        return view;
    }
}
