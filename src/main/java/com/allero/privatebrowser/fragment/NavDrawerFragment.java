/*
 * Navigation drawer that lists the app's top-level screens and shows a live count of active
 * downloads on the downloads entry. onCreate builds a fixed list of NavItem rows, and onCreateView
 * binds the RecyclerView and attaches an adapter that reads that list. onResume registers this
 * fragment as an Observer of the injected DownloadManager, and onPause removes it. update
 * refreshes the badge and, when the observable passes TRUE, shows a snackbar and may open the
 * upgrade screen. The host activity must implement NavDrawerUtils.NavDrawerable, and the
 * application context must implement DependencySupplier.CanInject.
 */
package com.allero.privatebrowser.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.allero.privatebrowser.BillingManager;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.AboutPageActivity;
import com.allero.privatebrowser.activity.BookmarksActivity;
import com.allero.privatebrowser.activity.CurrentDownloadsActivity;
import com.allero.privatebrowser.activity.GalleryActivity;
import com.allero.privatebrowser.activity.HelpActivity;
import com.allero.privatebrowser.activity.SettingsActivity;
import com.allero.privatebrowser.activity.UpgradeActivity;
import com.allero.privatebrowser.activity.WebBrowserActivity;
import com.allero.privatebrowser.toolbox.AppRater;
import com.allero.privatebrowser.toolbox.DownloadManager;
import com.allero.privatebrowser.util.NavDrawerUtils;
import com.github.browep.dsdi.DependencySupplier;
import com.google.android.material.snackbar.Snackbar;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

public class NavDrawerFragment extends Fragment implements Observer {

    public static final String TAG = NavDrawerFragment.class.getCanonicalName();

    public static final String RATE_APP_BOTTOM_SHEET = "rate_app_bottom_sheet";

    /**
     * The order of additions in loadNavItems is the order of the rows, and each row's position
     * also serves as its item id.
     */
    private List<NavItem> navItems = new LinkedList<>();
    /**
     * Kept apart from the list so that badge updates can reach the downloads row without searching
     * for it.
     */
    private NavItem downloadNavItem;

    @Inject
    DownloadManager downloadManager;

    @Inject
    AppRater appRater;

    @Inject
    BillingManager billingManager;

    private NavDrawerAdapter navDrawerAdapter;

    /**
     * Filled by ButterKnife.bind in onCreateView and null before that call.
     */
    @Bind(R.id.recycler_view)
    RecyclerView navItemRecyclerView;

    /**
     * Guarded because a click can arrive after the fragment is detached; the cast requires the
     * host activity to implement NavDrawerable.
     */
    private void closeDrawer() {
        if (getActivity() != null) {
            ((NavDrawerUtils.NavDrawerable) getActivity()).closeDrawer();
        }
    }

    private void doOnAttach() {
        ((DependencySupplier.CanInject) getActivity().getApplicationContext()).inject(this);
    }

    private void loadNavItems() {
        // Each entry closes the drawer and then navigates only when the host is not already that
        // screen. Navigating starts the target and finishes the current activity, so the drawer
        // swaps screens rather than stacking them.
        navItems.add(new NavItem(R.drawable.ic_action_globe, getString(R.string.browser_titlecase), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();

                if(!(getActivity() instanceof WebBrowserActivity)) {
                    startActivity(new Intent(getActivity(), WebBrowserActivity.class));
                    getActivity().finish();
                }
            }
        }));
        navItems.add(new NavItem(R.drawable.ic_action_media_folder_dark, getString(R.string.media_titlecase), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();

                if(!(getActivity() instanceof GalleryActivity)) {
                    Intent galleryActivityIntent = new Intent(getActivity(), GalleryActivity.class);
                    galleryActivityIntent.putExtra("gallery_id", "download_gallery_id");
                    galleryActivityIntent.putExtra("gallery_name", getString(R.string.download_album_name));
                    // Opens the download gallery by id and name; CLEAR_TOP clears anything above
                    // an existing GalleryActivity in the task.
                    galleryActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(galleryActivityIntent);
                    getActivity().finish();
                }
            }
        }));

        downloadNavItem = new NavItem(R.drawable.ic_action_downloads_dark, getString(R.string.downloads_titlecase), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();

                if(!(getActivity() instanceof CurrentDownloadsActivity)) {
                    // Started through the activity rather than the fragment, and with no flags,
                    // unlike the other entries.
                    getActivity().startActivity(new Intent(getActivity(), CurrentDownloadsActivity.class));
                    getActivity().finish();
                }
            }
        });
        navItems.add(downloadNavItem);

        navItems.add(new NavItem(R.drawable.ic_action_bookmarks_dark, getString(R.string.bookmarks_titlecase), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();

                if(!(getActivity() instanceof BookmarksActivity)) {
                    Intent bookmarksActivityIntent = new Intent(getActivity(), BookmarksActivity.class);
                    bookmarksActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(bookmarksActivityIntent);
                    getActivity().finish();
                }
            }
        }));

        navItems.add(new NavItem(R.drawable.ic_action_settings_dark, getString(R.string.action_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();

                if(!(getActivity() instanceof SettingsActivity)) {
                    Intent settingsActivityIntent = new Intent(getActivity(), SettingsActivity.class);
                    settingsActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(settingsActivityIntent);
                    getActivity().finish();
                }
            }
        }));

        navItems.add(new NavItem(R.drawable.ic_action_help_dark, getString(R.string.help_titlecase), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();

                // Unlike the other entries, Help has no type check, so tapping it while already on
                // HelpActivity starts a new one and finishes the current one.
                Intent helpActivityIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(helpActivityIntent);
                getActivity().finish();
            }
        }));

        navItems.add(new NavItem(R.drawable.ic_action_info_dark, getString(R.string.about_titlecase), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();

                // About does not finish the current activity, so Back returns to the screen that
                // opened it.
                if(!(getActivity() instanceof AboutPageActivity)) {
                    Intent aboutActivityIntent = new Intent(getActivity(), AboutPageActivity.class);
                    startActivity(aboutActivityIntent);
                }
            }
        }));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        doOnAttach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is replaced before loading, so a second onCreate on the same instance does not
        // append a duplicate set of items.
        navItems = new LinkedList<>();
        loadNavItems();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.fragment_nav_drawer, container, false);

        // bind
        ButterKnife.bind(this, parent);

        // setup the adapter
        navItemRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Created here, so onResume, which runs after onCreateView, can notify it.
        navDrawerAdapter = new NavDrawerAdapter();
        navItemRecyclerView.setAdapter(navDrawerAdapter);

        return parent;
    }

    @Override
    public void onPause() {
        // Unregistered while paused, so no badge or snackbar work runs against a hidden fragment.
        downloadManager.deleteObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering before reading the count means any change after this point still reaches
        // update.
        downloadManager.addObserver(this);
        // The badge is read from the manager on resume, as update() does.
        downloadNavItem.setCount(downloadManager.getActiveDownloads().size());
        navDrawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The cast assumes the only Observable this fragment registers with is the
        // DownloadManager.
        int count = ((DownloadManager) observable).getActiveDownloads().size();
        downloadNavItem.setCount(count);
        navDrawerAdapter.notifyDataSetChanged();

        // Only a TRUE payload triggers the snackbar and the upgrade check; null or FALSE just
        // refreshes the badge.
        if (Boolean.TRUE.equals(data)) {
            // With zero active downloads the all-finished text is used; otherwise the count is
            // formatted into the resource pattern. For example, with 3 active downloads, 3 fills
            // the pattern's {0} argument.
            String snackbarText = (count == 0) ? getString(R.string.all_downloads_finished)
                    : MessageFormat.format(getString(R.string.download_finish_queue_size), count);
            Snackbar.make(navItemRecyclerView, snackbarText, Snackbar.LENGTH_LONG).show();


            // The upgrade screen opens only if the rater's state asks for its dialog, PRO_UPGRADE
            // is not bought and the fragment is still attached. The rater is then told the dialog
            // was shown and its state is cleared.
            if (appRater != null) {
                if(appRater.getState() == AppRater.State.DIALOG_SHOULD_BE_SHOWN && !billingManager.isBought(BillingManager.PurchasableProduct.PRO_UPGRADE)) {
                    if(getActivity() != null) {
                        startActivity(new Intent(getActivity(), UpgradeActivity.class));
                        appRater.dialogShown();
                        appRater.clearState();
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        doOnAttach();
    }

    /**
     * Row model: the icon resource, label and click handler are fixed at construction. Count
     * starts at 0, which hides the badge.
     */
    public static class NavItem {

        private int iconId;
        private String label;
        private View.OnClickListener onClickListener;
        private int count;

        public NavItem(int iconId, String label, View.OnClickListener clickListener) {
            this.iconId = iconId;
            this.label = label;
            this.onClickListener = clickListener;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.ViewHolder> {

        public NavDrawerAdapter() {
            // Item ids are positions, which holds only because navItems does not change after
            // onCreate.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return navItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            NavItem navItem = navItems.get(position);
            viewHolder.imageView.setImageResource(navItem.iconId);
            viewHolder.labelTextView.setText(navItem.label);
            // Click handlers are reassigned on every bind because row views are recycled across
            // positions.
            viewHolder.itemView.setOnClickListener(navItem.onClickListener);

            if (navItem.getCount() > 0) {
                viewHolder.countTextView.setVisibility(View.VISIBLE);
                viewHolder.countTextView.setText(String.valueOf(navItem.getCount()));
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the row.
                viewHolder.countTextView.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageView;
            public final TextView labelTextView;
            public final TextView countTextView;

            public ViewHolder(View view) {
                super(view);

                imageView = view.findViewById(R.id.image);
                labelTextView = view.findViewById(R.id.text);
                countTextView = view.findViewById(R.id.count);
            }
        }
    }
}
