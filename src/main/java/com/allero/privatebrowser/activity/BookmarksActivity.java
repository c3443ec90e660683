package com.allero.privatebrowser.activity;

import android.os.Bundle;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.fragment.BookmarksFragment;

/**
 * The saved bookmarks.
 */
public class BookmarksActivity extends BaseNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bookmarks_titlecase);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new BookmarksFragment()).commit();
        }
    }
}
