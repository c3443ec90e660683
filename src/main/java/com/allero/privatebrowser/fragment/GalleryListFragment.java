/*
 * Lists the stored albums and lets the user open or delete one. Each onResume, and each finished
 * delete, calls updateAdapter, which queries all albums sorted by order number and replaces the
 * RecyclerView adapter with a fresh GalleryListAdapter, passing this fragment as its delegate. The
 * adapter calls back onItemSelected to open an album, going through a passcode dialog when the
 * album has a password, and onItemMenuSelected to show a popup whose delete entry leads to a
 * confirmation dialog. recyclerView is set in onCreateView and is used when the query results
 * arrive.
 */
package com.allero.privatebrowser.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.AdManager;
import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.GalleryActivity;
import com.allero.privatebrowser.adapter.GalleryListAdapter;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.DataComparator;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Show list of available galleries/albums and allow to open/delete gallery
 */

public class GalleryListFragment extends Fragment implements GalleryListAdapter.GalleryDelegate {
    public static final String TAG = GalleryListFragment.class.getCanonicalName();
    private RecyclerView recyclerView;
    /**
     * Rebuilt from scratch on each retrieval rather than updated in place, so it holds only the
     * latest query's albums, minus null entries.
     */
    private List<Album> albums;
    /**
     * Kept so onDestroyView can hand the same view to the ad manager that onCreateView used for
     * the banner.
     */
    private View rootView;

    /**
     * Asks for confirmation, then deletes the album while a message dialog is shown; cancel closes
     * the dialog and nothing is deleted.
     */
    private void onDelete(final Album album) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(MessageFormat.format(getString(R.string.delete_album_title), album.getName()));
        builder.setMessage(MessageFormat.format(getString(R.string.album_delete_message), album.getName()));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Message-only dialog with no buttons; the observer below dismisses it once
                // deletion finishes.
                final AlertDialog progressDialog = (new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.deleting_album)).create());
                progressDialog.show();

                OperationObserver observer = new OperationObserver() {
                    @Override
                    public void hasFinished() {
                        // Reloads the list first, so the deleted album disappears before the
                        // progress dialog goes away.
                        updateAdapter();

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                };

                // The observer's hasFinished is where the list is refreshed and the progress
                // dialog closed after this call.
                Utils.deleteAlbum(album, observer);
            }
        });
        builder.create().show();
    }

    /**
     * Shows a passcode dialog with the keyboard open. The prepared intent is started only when the
     * typed text equals the album's getEncryptedPassword value exactly. Otherwise a short toast
     * reports the wrong passcode and nothing opens.
     */
    private void promptGalleryPassword(final Album album, final Intent intent) {
        AlertDialog.Builder passwordBuilder = new AlertDialog.Builder(getActivity());
        passwordBuilder.setTitle(R.string.enter_passcode);
        View passwordView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_password_prompt, null);
        final EditText passwordInput = passwordView.findViewById(R.id.password);
        passwordBuilder.setView(passwordView);
        passwordBuilder.setIcon(R.drawable.ic_dialog_lock);
        passwordBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (album.getEncryptedPassword().equals(passwordInput.getText().toString())) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.incorrect_passcode, Toast.LENGTH_SHORT).show();
                }
            }
        });
        passwordBuilder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog passwordDialog = passwordBuilder.create();
        // Asks for the soft keyboard to be shown with the dialog so the passcode can be typed at
        // once; the window exists after create(), before show().
        passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        passwordDialog.show();
    }

    /**
     * Fetches every album and rebuilds the list. The comparator sorts ascending by order number:
     * order numbers 3, 1, 2 come back as 1, 2, 3 and are listed top to bottom in that order.
     */
    private void updateAdapter() {
        Timber.d("updateAdapter");

        Application.getAlbumQueryBuilder().orderBy(new DataComparator<Album>() {

            @Override
            public int compare(NoSQLEntity<Album> left, NoSQLEntity<Album> right) {
                return Long.valueOf(left.getData().getOrderNumber()).compareTo(right.getData().getOrderNumber());
            }
        }).retrieve(new RetrievalCallback<Album>() {
            @Override
            public void retrievedResults(List<NoSQLEntity<Album>> entities) {
                Timber.d("retrieved album count: " + entities);
                albums = new ArrayList<>();
                for (NoSQLEntity<Album> entity : entities) {
                    Album album = entity.getData();
                    // Entities whose data is null are skipped, so the adapter never receives a
                    // null album.
                    if (album != null) {
                        albums.add(album);
                    }
                }
                // Passing this fragment as delegate routes item taps back to onItemSelected and
                // onItemMenuSelected.
                recyclerView.setAdapter(new GalleryListAdapter(recyclerView, getActivity(), albums, GalleryListFragment.this, true));
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery_list, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        AdManager.conditionalShowAdBanner(rootView, getActivity());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the ad view held in the root view before the hierarchy is torn down.
        Application.getAdManager().destroyAdView(rootView);
        super.onDestroyView();
    }

    /**
     * Popup anchored at the tapped view. Only the delete entry has an action, yet every item click
     * returns true, so the click is consumed even for ids without a case.
     */
    @Override
    public void onItemMenuSelected(final View view, final Album album) {
        PopupMenu popup = new PopupMenu(getActivity(), view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.gallery_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case R.id.delete:
                        onDelete(album);
                        break;
                }

                return true;
            }
        });

        popup.show();
    }

    /**
     * Packs gallery id, name and the image and video counts from getMediaTypeCounts (first is
     * images, second is videos) into the intent. An album with a null password opens directly; any
     * other goes through promptGalleryPassword.
     */
    @Override
    public void onItemSelected(Album album) {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("gallery_id", album.getId());
        intent.putExtra("gallery_name", album.getName());

        Pair<Integer, Integer> mediaTypeCounts = album.getMediaTypeCounts();

        intent.putExtra("image_count", mediaTypeCounts.first);
        intent.putExtra("video_count", mediaTypeCounts.second);

        if (album.getEncryptedPassword() == null) {
            startActivity(intent);
        }
        else {
            promptGalleryPassword(album, intent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up album changes made while another screen was in
        // front, such as GalleryActivity.
        updateAdapter();
    }

}
