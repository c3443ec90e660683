/*
 * Dialog that asks for slideshow options through a spinner of four delay labels and a shuffle
 * toggle. onCreateDialog inflates the options view and keeps it and the spinner in fields. The
 * Start button routes to onClick here, which reads both controls and hands the result to the host
 * activity. Cancel has no listener and only dismisses the dialog. The host must implement
 * Slideshower, or the cast in onClick throws ClassCastException.
 */
package com.allero.privatebrowser.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.allero.privatebrowser.R;

public class SlideshowDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = SlideshowDialogFragment.class.getCanonicalName();

    private ArrayAdapter<String> adapter;
    private Spinner spinner;
    private View view;
    /**
     * Spinner labels, whose order must match the switch in onClick that maps each position to
     * milliseconds.
     */
    String[] timeStrs = new String[]{
            "2 seconds",
            "3 seconds",
            "5 seconds",
            "10 seconds",
    };

    /**
     * Callback the host activity implements; the delay it receives is in milliseconds.
     */
    public interface Slideshower {
        public void startSlideshow(boolean shuffle, long delay);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, timeStrs);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_slideshow_options, null);
        spinner = view.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        builder.setView(view);
        builder.setTitle(getActivity().getString(R.string.slideshow_options));
        builder.setPositiveButton(getActivity().getString(R.string.start), this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        ToggleButton shuffleToggle = view.findViewById(R.id.shuffle_toggle);
        boolean shuffle = shuffleToggle.isChecked();

        // Returns -1 when nothing is selected, which falls to the default branch.
        int spinnerPosition = spinner.getSelectedItemPosition();

        long delay;
        // Each position maps to its label's value in milliseconds. For example, position 2 ("5
        // seconds") gives 5000, while position 3 or any other value gives 10000.
        switch (spinnerPosition) {
            case 0:
                delay = 2000;
                break;
            case 1:
                delay = 3000;
                break;
            case 2:
                delay = 5000;
                break;
            default:
                delay = 10000;
                break;
        }

        ((Slideshower) getActivity()).startSlideshow(shuffle, delay);
    }

}
