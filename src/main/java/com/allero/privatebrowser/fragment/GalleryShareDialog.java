/*
 * Bottom sheet of actions for a selection of gallery items. newInstance stores the item count in
 * the arguments, and onCreateDialog uses it for the title and builds one clickable row per entry
 * of content. A row click turns its stored menu id into a menu item and hands it to the host
 * activity's onOptionsItemSelected, so the activity performs the action; then the sheet closes.
 * onStart expands the sheet fully, relying on the behavior captured in onCreateDialog.
 */
package com.allero.privatebrowser.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.ActionMenuItem;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.util.UiUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class GalleryShareDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String TAG = GalleryShareDialog.class.getCanonicalName();

    public static final String ITEM_COUNT = "item_count";
    /**
     * Set in onCreateDialog from the sheet's container; onStart reads it, so onCreateDialog must
     * have run first.
     */
    private BottomSheetBehavior mBehavior;

    public static GalleryShareDialog newInstance(int itemCount) {
        GalleryShareDialog f = new GalleryShareDialog();

        Bundle args = new Bundle();
        args.putInt(ITEM_COUNT, itemCount);
        f.setArguments(args);

        return f;
    }

    /**
     * Flat table read in groups of three: menu item id, icon drawable, title string. Its length
     * must stay a multiple of three; the current nine entries give three rows.
     */
    public static Integer[] content = {
            R.id.open_in_app, R.drawable.ic_action_exit_to_app, R.string.open_in_app,
            R.id.copy, R.drawable.ic_action_copy_light, R.string.copy,
            R.id.export, R.drawable.ic_export_light, R.string.export
    };

    @Override
    public void onClick(View v) {
        Integer menuId = (Integer) v.getTag();
        // Only the item id carries meaning; group, order and category are -1 and the title is
        // null, so the activity must dispatch on getItemId alone.
        ActionMenuItem menuItem = new ActionMenuItem(getContext(), -1, menuId, -1, -1, null);
        getActivity().onOptionsItemSelected(menuItem);
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Inflate parent view
        ViewGroup parent = (ViewGroup) View.inflate(getContext(), R.layout.fragment_gallery_bottom_sheet, null);

        // Update title
        int itemCount = getArguments().getInt(ITEM_COUNT, 0);
        // Item count defaults to 0 when the argument is missing.
        String title = UiUtils.getSelectedQuantityString(getResources(), itemCount);
        ((TextView)parent.findViewById(R.id.title)).setText(title);

        // Set content items
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // i takes 0, 3 and 6 here, reading id at i, icon at i+1 and title at i+2 for each row.
        for (int i = 0; i < content.length; i += 3) {
            View contentItem = inflater.inflate(R.layout.item_gallery_action, parent, false);
            ((ImageView) contentItem.findViewById(R.id.icon)).setImageResource(content[i + 1]);
            ((TextView) contentItem.findViewById(R.id.title)).setText(content[i + 2]);
            // Store menu item id as tag so the click handler knows which action to trigger
            contentItem.setTag(content[i]);
            contentItem.setOnClickListener(this);
            parent.addView(contentItem);
        }
        dialog.setContentView(parent);

        // The behavior belongs to the container the dialog wraps the content in, hence the parent
        // of parent rather than parent itself.
        mBehavior = BottomSheetBehavior.from((View) parent.getParent());

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the sheet fully instead of partly collapsed.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
