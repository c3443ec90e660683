/*
 * Dialog shown when a downloadable media URL is found, offering to download it or continue
 * watching. newInstance stores the URL in the arguments, and onCreateDialog builds an AlertDialog
 * with a cancel button around two option rows made by inflateView. Each row's tag tells onClick
 * which was picked: 0 asks the host activity, which must implement CanDownload, to download the
 * URL, and 1 only closes the dialog.
 */
package com.allero.privatebrowser.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.allero.privatebrowser.R;

/**
 * Popup offering to download a detected media URL or to continue watching it.
 */

public class MediaDownloadDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String URL = "url";

    /**
     * Both rows use the same item layout and differ only in icon, text and tag; the order of
     * addView puts download above continue watching.
     */
    @NonNull
    private View inflateView(LayoutInflater inflater, @Nullable ViewGroup container) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_media_download_dialog, container, false);

        ViewGroup downloadOption = (ViewGroup) inflater.inflate(R.layout.item_media_download_option, root, false);
        ((ImageView)downloadOption.findViewById(R.id.image)).setImageResource(R.drawable.ic_action_downloads_dark);
        ((TextView)downloadOption.findViewById(R.id.text)).setText(R.string.download_titlecase);
        // Tag 0 marks the download row; onClick compares against it.
        downloadOption.setTag(0);
        downloadOption.setOnClickListener(this);
        root.addView(downloadOption);

        ViewGroup playOption = (ViewGroup) inflater.inflate(R.layout.item_media_download_option, root, false);
        ((ImageView)playOption.findViewById(R.id.image)).setImageResource(R.drawable.ic_action_play_dark);
        ((TextView)playOption.findViewById(R.id.text)).setText(R.string.continue_watching_titlecase);
        // Tag 1 has no branch of its own; any tag other than 0 only dismisses.
        playOption.setTag(1);
        playOption.setOnClickListener(this);
        root.addView(playOption);

        return root;
    }

    public static MediaDownloadDialogFragment newInstance(String url) {
        MediaDownloadDialogFragment fragment = new MediaDownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the tag, so every row must carry an Integer tag. Tapping continue watching gives
        // 1, skips the download call and goes straight to dismiss.
        if ((Integer) v.getTag() == 0) {
            ((CanDownload) getActivity()).download(getArguments().getString(URL));
        }
        getDialog().dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.downloadable_media_detected).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Inflated with a null parent, since the AlertDialog supplies its own container.
        builder.setView(inflateView(getActivity().getLayoutInflater(), null));

        return builder.create();
    }

    /**
     * Host activities must implement this; onClick casts the activity to it before downloading.
     */
    public interface CanDownload {
        void download(String url);
    }
}
