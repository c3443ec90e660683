/*
 * Shows one help topic built from five string arguments passed to newInstance. onViewCreated binds
 * the view fields, fills title and description, hides the video controls when there is no video
 * id, and shows an underlined link only when both link text and URL are given. Tapping the video
 * icon opens the YouTube embed page for the id; tapping the link opens the URL in
 * WebBrowserActivity and finishes the current activity.
 */
package com.allero.privatebrowser.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.WebBrowserActivity;

/**
 * Shows a help topic with its description, an optional video and an optional link.
 */
public class HelpDetailFragment extends Fragment {
    public static final String TITLE = "title";
    public static final String DESCRIPTION_TEXT = "description_text";
    /**
     * Holds a bare video id, not a full link; onVideoClick builds the URL around it.
     */
    public static final String YOUTUBE_LINK = "youtube_link";
    public static final String LINK_TEXT = "link_text";
    public static final String LINK_URL = "link_url";

    /**
     * Any argument may be null; a null or empty video id, link text or link URL hides the matching
     * controls.
     */
    public static HelpDetailFragment newInstance(String title, String description, String youtubeId, String linkText, String
            linkUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putString(DESCRIPTION_TEXT, description);
        bundle.putString(YOUTUBE_LINK, youtubeId);
        bundle.putString(LINK_TEXT, linkText);
        bundle.putString(LINK_URL, linkUrl);

        HelpDetailFragment fragment = new HelpDetailFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Filled by the generated view binder during ButterKnife.bind, so these fields are null before
     * onViewCreated.
     */
    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.video_icon)
    View videoIcon;
    @Bind(R.id.link)
    TextView linkText;
    @Bind(R.id.video_instruction_text)
    TextView videoInstructionText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_detail, container, false);
    }

    /**
     * Finishes the host activity after starting the browser, so the help screen is not left
     * beneath it.
     */
    @OnClick(R.id.link)
    public void onLinkClick() {
        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
        intent.putExtra("destination_url", getArguments().getString(LINK_URL));
        startActivity(intent);
        getActivity().finish();
    }

    @OnClick(R.id.video_icon)
    public void onVideoClick() {
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setData(Uri.parse("https://www.youtube.com/embed/" + getArguments().getString(YOUTUBE_LINK) +
                "?autoplay=1"));
        startActivity(videoIntent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before the setText calls, since the fields are null until then.
        ButterKnife.bind(this, view);
        title.setText(getArguments().getString(TITLE));
        description.setText(getArguments().getString(DESCRIPTION_TEXT));

        // Video icon and its instruction text are hidden together when the id is null or empty.
        if (TextUtils.isEmpty(getArguments().getString(YOUTUBE_LINK))) {
            videoIcon.setVisibility(View.GONE);
            videoInstructionText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(getArguments().getString(LINK_TEXT)) && !TextUtils.isEmpty(getArguments().getString
                (LINK_URL))) {
            linkText.setVisibility(View.VISIBLE);
            SpannableString spanString = new SpannableString(getArguments().getString(LINK_TEXT));
            // The underline spans the whole text, from index 0 to its length.
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            linkText.setText(spanString);
        }
    }
}
