package com.allero.privatebrowser.web;

import android.content.Context;
import android.net.Uri;

import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.toolbox.BloomFilter;
import com.allero.privatebrowser.toolbox.BloomFilterFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import timber.log.Timber;

/**
 * The ad blocker.
 */
public class AdBlocker {

    private static final String AD_BLOCKER_ENABLED = "ad_blocker_enabled";

    private BloomFilter<String> bloomFilter;
    private Context context;
    private Dao dao;

    public AdBlocker(Context context, Dao dao) {
        this.context = context.getApplicationContext();
        this.dao = dao;
    }

    /**
     * Check if the host or any of its parent domains are in the ad blocker list.
     */
    private boolean isAdHost(String host) {
        // Tests the host, then each parent domain with the leftmost label dropped: "a.b.ads.com"
        // tests "a.b.ads.com", then "b.ads.com", then "ads.com". A name with no dot, such as
        // "com", is never looked up. The length check stops recursion on the empty rest after a
        // trailing dot.
        int idx = host.indexOf(".");
        if (idx >= 0) {
            if (bloomFilter.contains(host)) {
                return true;
            }

            if (idx + 1 < host.length() && isAdHost(host.substring(idx + 1))) {
                return true;
            }
        }

        return false;
    }

    /**
     * init the ad blocker. Won't block the ui thread.
     */
    public void initAsync() {
        // Loads on a new thread. An IOException is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initSync();
                } catch (IOException ex) {
                    Timber.e(ex);
                }
            }
        }).start();
    }

    /**
     * init the ad blocker. May block the ui thread if called
     * from the ui
     * thread.
     */
    public synchronized void initSync() throws IOException {
        // The list loads only once. Being synchronized, concurrent callers read the asset a single
        // time. Each line is added as-is, one host per line.
        if (bloomFilter == null) {
            // The filter is assigned before the file is read. If opening or reading fails, it
            // stays non-null, and later calls do not reload it.
            bloomFilter = BloomFilterFactory.createDefaultBloomFilter();
            try (BufferedReader in
                    = new BufferedReader(new InputStreamReader(context.getAssets().open("ad_block_domains.txt")))) {
                for (String host = in.readLine(); host != null; host = in.readLine()) {
                    bloomFilter.add(host);
                }
            }
        }
    }

    public boolean isEnabled() {
        // Off until setEnabled stores true. apply() writes asynchronously.
        return dao.getSharedPreferences().getBoolean(AD_BLOCKER_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        dao.getSharedPreferences().edit().putBoolean(AD_BLOCKER_ENABLED, enabled).apply();
    }

    /**
     * Checks if a url should be dropped. Returns false if the bloom filter
     * hasn't been loaded yet.
     */
    public boolean shouldBlockResource(Uri url) {
        // Until at least one host is loaded, nothing is blocked, and each call logs an error with
        // a stack trace.
        if (bloomFilter == null || bloomFilter.count() == 0) {
            Timber.e("used a bloomfilter with 0 count", new IllegalStateException());
            return false;
        }
        if (bloomFilter != null && url != null && url.getHost() != null && url.getHost().length() > 0) {
            return isAdHost(url.getHost());
        }

        return false;
    }
}
