package com.allero.privatebrowser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.fragment.GalleryListFragment;

/**
 * The album list. Its menu makes a new album and opens the wireless transfer of the albums.
 */
public class GalleryListActivity extends BaseNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new GalleryListFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_album) {
            startActivity(new Intent(this, AlbumCreateActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.wireless_transfer) {
            startActivity(new Intent(this, WirelessTransferActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
