/*
 * Builds the about screen when the activity is created. It injects dependencies through the
 * application context and enables up navigation. It then assembles an AboutPage view from a
 * description, the launcher image, a version row, a contact email, a video element and a store
 * link, and appends that view to the layout's container. The video element carries its own view
 * intent, which is pinned to the YouTube app only when that app is installed.
 */
package com.allero.privatebrowser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.domain.Tracker;
import com.github.browep.dsdi.DependencySupplier;

import javax.inject.Inject;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.AboutPageUtils;
import mehdi.sakout.aboutpage.Element;

/**
 * About page for Private Browser.
 */
public class AboutPageActivity extends BaseNavDrawerActivity {


    public static final String YOUTUBE_VIDEO_ID = "6cUYaeBt3hs";


    @Inject
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DependencySupplier.CanInject) getApplicationContext()).inject(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Element youtubeElement = new Element();
        youtubeElement.setTitle(getString(R.string.about_youtube));
        youtubeElement.setIcon(R.drawable.about_icon_youtube);
        youtubeElement.setColor(ContextCompat.getColor(this, R.color.about_youtube_color));
        youtubeElement.setValue(YOUTUBE_VIDEO_ID);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // This is a plain https link, so when no package is set below, the system may resolve it
        // to any handler for the link, such as a browser.
        intent.setData(Uri.parse(String.format("https://www.youtube.com/embed/%s?autoplay=1", YOUTUBE_VIDEO_ID)));
        if (AboutPageUtils.isAppInstalled(this, "com.google.android.youtube"))
            intent.setPackage("com.google.android.youtube");
        youtubeElement.setIntent(intent);

        View aboutPage = new AboutPage(this)
                .isRTL(false)
                .setDescription("Private Browser is the the #1 private browsing and downloading app for Android.")
                .setImage(R.mipmap.ic_launcher)
                .addItem(new Element().setTitle("Version: 2.3.3-33"))
                .addEmail("contact@vendor.example")
                .addItem(youtubeElement)
                .addPlayStore("com.allero.privatebrowser.mobile")
                .create();

        ViewGroup container = findViewById(R.id.container);
        // addView without an index appends, so any children already in container stay ahead of the
        // about view.
        container.addView(aboutPage);
    }
}
