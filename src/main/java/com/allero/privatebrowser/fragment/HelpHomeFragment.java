package com.allero.privatebrowser.fragment;

import android.app.ListFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.HelpActivity;

/**
 * The help topics; a topic opens its page. Each topic is the same index in the help_* arrays.
 */
public class HelpHomeFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.help_titles)));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Resources res = getResources();
        ((HelpActivity) getActivity()).prefDrilldown(HelpDetailFragment.newInstance(
                res.getStringArray(R.array.help_titles)[position],
                res.getStringArray(R.array.help_descriptions)[position],
                res.getStringArray(R.array.help_youtube_ids)[position],
                res.getStringArray(R.array.help_link_texts)[position],
                res.getStringArray(R.array.help_link_urls)[position]));
    }
}
