/*
 * Robolectric test that saving a SecureValue under a preference key stores uppercase hex that
 * differs from the plain text, and that loading the key gives the plain text back.
 */
package at.zendavia.util;

import static org.junit.Assert.*;

import android.content.Context;

import at.zendavia.preference.PreferenceUtils;
import at.zendavia.solar.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureValueTest {

    @Test
    public void savesEncryptedAndLoadsPlain() {
        TestHost.freshApp();
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(SecureValue.save(app, "secret", new SecureValue("K7R2X")));
        String stored = PreferenceUtils.getPreferences(app).getString("secret", null);
        // The whole string must be one or more pairs of uppercase hex digits, so an empty or
        // odd-length value fails.
        assertTrue(stored.matches("([0-9A-F]{2})+"));
        assertNotEquals("K7R2X", stored);
        assertEquals("K7R2X", SecureValue.load(app, "secret").getValue());
    }
}
