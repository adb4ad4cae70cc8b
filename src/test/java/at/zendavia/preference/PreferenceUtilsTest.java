/*
 * Tests PreferenceUtils on the app's preferences: the "#<index>_<key>" form used for per-widget
 * keys and its removal, deleting all keys of one index, typed reads that parse stored strings or
 * fall back to a default, and saveValue moving a value to a new key so it still reads back with
 * its type. Each test starts from a fresh app and reads and writes the same preferences object.
 */
package at.zendavia.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;

import at.zendavia.preference.PreferenceUtils.ValueType;
import at.zendavia.solar.TestHost;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Resets the app's singletons before the preferences are fetched.
        TestHost.freshApp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceUtils.getPreferences(app);
    }

    @Test
    public void indexPrefixIsAddedOnceAndStripped() {
        assertEquals("#3_name", PreferenceUtils.encodeIndexedKey("name", 3));
        Preference preference = new Preference(app);
        preference.setKey("my_key");
        // Called twice to show the prefix is not stacked; otherwise the key would become
        // "#3_#3_my_key".
        PreferenceUtils.setPreferenceIndex(preference, 3);
        PreferenceUtils.setPreferenceIndex(preference, 3);
        assertEquals("#3_my_key", preference.getKey());
        assertEquals("my_key", PreferenceUtils.stripIndexPrefix("#3_my_key"));
        // A key without a prefix comes back unchanged.
        assertEquals("my_key", PreferenceUtils.stripIndexPrefix("my_key"));
    }

    @Test
    public void removeKeysWithIndexMatchesTheExactIndex() {
        // "#12_a" also starts with "#1", so it shows the match is on the exact index and not on a
        // text prefix; "a" has no index at all.
        prefs.edit().putString("#1_a", "x").putBoolean("#1_b", true).putString("#12_a", "y")
                .putString("a", "z").commit();
        // Returns how many keys were removed: the string and the boolean under index 1.
        assertEquals(2, PreferenceUtils.removeKeysWithIndex(app, 1));
        assertEquals(Set.of("#12_a", "a"), prefs.getAll().keySet());
    }

    private Object read(String key, ValueType type, Object defaultValue) {
        return PreferenceUtils.getTypedValue(app, key, type, defaultValue);
    }

    @Test
    public void typedReadsParseStringsAndFallBackToDefaults() {
        // Most values are strings, as a text preference stores them; "t" is a real boolean, to
        // test reading another type.
        prefs.edit().putString("b", "TRUE").putString("f", "no").putBoolean("t", true)
                .putString("i", "4").putString("x", "x").putString("d", "48.25").putString("e", "").commit();
        // "TRUE" parses ignoring case, and "no" reads as false rather than the default true.
        assertEquals(true, read("b", ValueType.BOOLEAN, false));
        assertEquals(false, read("f", ValueType.BOOLEAN, true));
        assertEquals(true, read("t", ValueType.BOOLEAN, false));
        // A missing key gives the default.
        assertEquals(true, read("m", ValueType.BOOLEAN, true));
        assertEquals(4, read("i", ValueType.INT, 1));
        // Neither an unparsable string nor a stored boolean can be read as INT, so both give the
        // default 1.
        assertEquals(1, read("x", ValueType.INT, 1));
        assertEquals(1, read("t", ValueType.INT, 1));
        assertEquals(48.25, read("d", ValueType.DOUBLE, null));
        // A missing DOUBLE with a null default reads as null.
        assertNull(read("m", ValueType.DOUBLE, null));
        assertEquals("48.25", read("d", ValueType.String, null));
        // An empty string counts as no value, so the default is returned.
        assertEquals("none", read("e", ValueType.String, "none"));
    }

    @Test
    public void movedNumbersReadBackUnderTheNewKey() {
        // Overrides getSharedPreferences so saveValue works on these preferences without a
        // preference screen.
        Preference preference = new Preference(app) {
            @Override
            public SharedPreferences getSharedPreferences() {
                return prefs;
            }
        };
        prefs.edit().putString("i", "4").putString("d", "48.25").putFloat("f", 1.5f).commit();
        preference.setKey("i");
        // The preference's key names the old entry and the second argument the new one.
        PreferenceUtils.saveValue(preference, "#2_i", ValueType.INT, 1);
        preference.setKey("d");
        PreferenceUtils.saveValue(preference, "#2_d", ValueType.DOUBLE, null);
        preference.setKey("f");
        PreferenceUtils.saveValue(preference, "#2_f", ValueType.FLOAT, 0f);
        // Only the new keys remain, so each value was moved, not copied.
        assertEquals(Set.of("#2_i", "#2_d", "#2_f"), prefs.getAll().keySet());
        assertEquals(4, read("#2_i", ValueType.INT, 1));
        assertEquals(48.25, read("#2_d", ValueType.DOUBLE, null));
        // A float stored as a float reads back as FLOAT under the new key.
        assertEquals(1.5f, read("#2_f", ValueType.FLOAT, 0f));
    }
}
