/*
 * Checks that the opener claims a view intent only when its scheme is pbrowse and its host is
 * home.com. It runs under Robolectric so that Intent and Uri have working code.
 */
package com.allero.privatebrowser.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlOpenerImplTest {
    private final UrlOpenerImpl opener = new UrlOpenerImpl();

    @Test
    public void onlyThePbrowseHomeAddressIsHandled() {
        assertTrue(opener.shouldHandle(new Intent(Intent.ACTION_VIEW, Uri.parse("pbrowse://home.com"))));
        // These use the same scheme with another host, then the same host under https, then an
        // intent with no data at all. The test expects each one to be refused.
        assertFalse(opener.shouldHandle(new Intent(Intent.ACTION_VIEW, Uri.parse("pbrowse://other.com"))));
        assertFalse(opener.shouldHandle(new Intent(Intent.ACTION_VIEW, Uri.parse("https://home.com"))));
        assertFalse(opener.shouldHandle(new Intent(Intent.ACTION_MAIN)));
    }
}
