/*
 * Checks SecurityImpl over the default shared preferences, which Robolectric resets for each test.
 * With no PIN stored it is disabled and rejects even an empty string. After setPin it is enabled,
 * reports that PIN, accepts it and rejects a longer one.
 */
package com.allero.privatebrowser.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityImplTest {
    @Test
    public void noPinValidatesNothingThenTheSetPinAlone() {
        SecurityImpl security = new SecurityImpl(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        assertFalse(security.enabled());
        assertFalse(security.validatePin(""));
        security.setPin("1234");
        assertTrue(security.enabled());
        assertEquals("1234", security.currentPin());
        assertTrue(security.validatePin("1234"));
        assertFalse(security.validatePin("12345"));
    }
}
