/*
 * Checks, without Android, that URLs whose host is youtu.be or a subdomain of youtube.com are sent
 * outside the app. A URL naming that site only in its path stays inside, as do an unparsable
 * string and null.
 */
package com.allero.privatebrowser.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TOSExternalSitesTest {
    private final TOSExternalSites sites = new TOSExternalSites();

    @Test
    public void youtubeHostsAndSubdomainsGoOutOthersStay() {
        assertTrue(sites.shouldHandleExternally("https://m.youtube.com/watch?v=1"));
        assertTrue(sites.shouldHandleExternally("https://youtu.be/1"));
        assertFalse(sites.shouldHandleExternally("https://example.com/youtube.com"));
        assertFalse(sites.shouldHandleExternally("not a url"));
        assertFalse(sites.shouldHandleExternally(null));
    }
}
