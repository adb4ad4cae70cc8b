/*
 * Drives WidgetSettingsActivity for widget 5 as a user who types a place name, with HostGeocoder
 * knowing three places and TestHost's time-zone service giving the zone. The tests check the
 * stored coordinates and zone id, the zone shown in the summary, the choice offered for a name
 * with two matches, the messages and cleared entries for unknown or empty names, and the zone list
 * offered when the service cannot be used. Every test starts from a fresh app, and the default
 * zone is set per test and restored after it.
 */
package at.zendavia.solar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import at.zendavia.preference.PreferenceUtils;
import at.zendavia.solar.HostGeocoder;
import at.zendavia.solar.TestHost;
import at.zendavia.util.TimeZones;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class LocationLookupTest {
    /**
     * Captured when the test object is built, before openSettings changes it, so restorePhoneZone
     * can put it back for later tests in the same JVM.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();
    private WidgetSettingsActivity activity;
    private SharedPreferences prefs;

    @After
    public void restorePhoneZone() {
        TimeZone.setDefault(phoneZone);
    }

    @Before
    public void openSettings() throws Exception {
        TestHost.freshApp();
        TestHost.startTimeZoneService();
        // Fixes the phone's zone for each test; restorePhoneZone undoes it.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Two places share the name Springfield, to get more than one match; their order here is
        // the order of the choice's items.
        HostGeocoder.setPlaces(HostGeocoder.place("Wien", "Austria", 48.2082, 16.3738),
                HostGeocoder.place("Springfield", "United States", 39.7817, -89.6501),
                HostGeocoder.place("Springfield", "Australia", -33.9, 150.6));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        activity = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
        prefs = PreferenceUtils.getPreferences(activity);
        // Phone location is switched off first, so the typed name is what the screen looks up.
        TestHost.userSets(activity.findPreference("#5_phone_location_checkbox"), false);
    }

    private void typePlace(String name) {
        TestHost.userSets(activity.findPreference("#5_location_name_text"), name);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitToast(String text) {
        // Waits for this exact text, so an earlier toast with another text does not end the wait.
        TestHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void namedPlaceStoresCoordinatesAndTheServersZone() {
        typePlace("Wien");
        AlertDialog confirm = TestHost.awaitDialog();
        assertEquals("Result", shadowOf(confirm).getTitle().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        awaitToast("Location updated");

        // The coordinates are stored as the same strings the geocoder gave.
        assertEquals("48.2082", prefs.getString("#5_location_latitude", null));
        assertEquals("16.3738", prefs.getString("#5_location_longitude", null));
        assertEquals("Europe/Vienna", prefs.getString("#5_location_timezone_id", null));
        // The summary shows the place's raw offset, formatted by TimeZones.formatOffset.
        String offset = TimeZones.formatOffset(TimeZone.getTimeZone("Europe/Vienna").getRawOffset());
        assertEquals("Time zone of the place (Wien " + offset + ")",
                ((CheckBoxPreference) activity.findPreference("#5_phone_timezone_checkbox")).getSummaryOff().toString());
    }

    @Test
    public void severalMatchesOfferAChoice() {
        typePlace("Springfield");
        AlertDialog choice = TestHost.awaitDialog();
        assertEquals("Which one?", shadowOf(choice).getTitle().toString());
        // Items read "locality, country" in geocoder order, so item 1 is the second Springfield.
        assertEquals("Springfield, Australia", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(1);
        awaitToast("Location updated");
        assertEquals("-33.9", prefs.getString("#5_location_latitude", null));
        // The stored zone comes from the service for the chosen place's coordinates.
        assertEquals("Australia/Sydney", prefs.getString("#5_location_timezone_id", null));
    }

    @Test
    public void unknownAndClearedNamesStoreNoPlace() {
        typePlace("Atlantis");
        awaitToast("Address not found");
        // An unknown name stores no position.
        assertFalse(prefs.contains("#5_location_latitude"));

        typePlace("Wien");
        press(TestHost.awaitDialog(), AlertDialog.BUTTON_POSITIVE);
        awaitToast("Location updated");
        // Clearing the name after a place was stored removes its position and zone.
        typePlace("");
        awaitToast("Please enter a value");
        assertFalse(prefs.contains("#5_location_latitude"));
        assertFalse(prefs.contains("#5_location_timezone_id"));
    }

    @Test
    public void failedZoneServiceOffersTheZoneList() {
        String url = System.getProperty(TestHost.TIMEZONE_URL);
        // The changed URL leads to the zone-list fallback this test checks; the finally block
        // restores it for later tests.
        System.setProperty(TestHost.TIMEZONE_URL, url.replace("/maps/", "/none/"));
        try {
            typePlace("Wien");
            press(TestHost.awaitDialog(), AlertDialog.BUTTON_POSITIVE);
            AlertDialog zones = TestHost.awaitDialog();
            assertEquals("Wien, Austria time zone?", shadowOf(zones).getTitle().toString());
            // The item's text up to its first space, "GMT" and an offset, must match the raw
            // offset of the zone that was stored.
            CharSequence picked = shadowOf(zones).getItems()[3];
            shadowOf(zones).clickOnItem(3);
            awaitToast("Location updated");
            TimeZone stored = TimeZone.getTimeZone(prefs.getString("#5_location_timezone_id", null));
            assertEquals(picked.toString().substring(0, picked.toString().indexOf(' ')),
                    "GMT" + TimeZones.formatOffset(stored.getRawOffset()));

            // Clears the last toast, so the next wait sees only new toasts.
            ShadowToast.reset();
            typePlace("Springfield");
            shadowOf(TestHost.awaitDialog()).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            // The next dialog is closed with its negative button, which gives the message below.
            press(TestHost.awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
            awaitToast("Address found, but not its position or time zone");
            // No zone id remains, so the zone stored for Wien above was removed as well.
            assertNull(prefs.getString("#5_location_timezone_id", null));
        } finally {
            System.setProperty(TestHost.TIMEZONE_URL, url);
        }
    }
}
