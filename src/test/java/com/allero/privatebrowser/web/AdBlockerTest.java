/*
 * Checks AdBlocker under Robolectric. A fresh instance is expected to block nothing until initSync
 * has run. After that it should block a listed host and its subdomains, matching on the host name
 * only. Being enabled is expected to start off and to follow setEnabled.
 */
package com.allero.privatebrowser.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.allero.privatebrowser.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    @Test
    public void blocksListedHostsAndTheirSubdomainsOnly() throws Exception {
        AdBlocker adBlocker = new AdBlocker(RuntimeEnvironment.getApplication(), new Dao(RuntimeEnvironment.getApplication()));
        // This check runs before initSync, so the test expects no host, even a listed one, to be
        // blocked yet.
        assertFalse(adBlocker.shouldBlockResource(Uri.parse("https://doubleclick.net/ad.js")));
        adBlocker.initSync();
        assertTrue(adBlocker.shouldBlockResource(Uri.parse("https://doubleclick.net/ad.js")));
        assertTrue(adBlocker.shouldBlockResource(Uri.parse("https://stats.g.doubleclick.net/x")));
        // Here the listed name appears only in the path, so matching must use the URI's host
        // alone.
        assertFalse(adBlocker.shouldBlockResource(Uri.parse("https://example.com/doubleclick.net")));
        // This host only ends with the listed name and has no dot before it, so it must not count
        // as a subdomain.
        assertFalse(adBlocker.shouldBlockResource(Uri.parse("https://notdoubleclick.net/")));
    }

    @Test
    public void isOffUntilEnabled() {
        AdBlocker adBlocker = new AdBlocker(RuntimeEnvironment.getApplication(), new Dao(RuntimeEnvironment.getApplication()));
        assertFalse(adBlocker.isEnabled());
        adBlocker.setEnabled(true);
        assertTrue(adBlocker.isEnabled());
        adBlocker.setEnabled(false);
        assertFalse(adBlocker.isEnabled());
    }
}
