/*
 * Robolectric tests for the home-screen widget provider. Each test creates a widget bound to
 * `WidgetProvider` with a New Delhi location in its `#<id>_` preferences, redraws it, and reads
 * the texts back from the host's views. Sun times depend on the current date, so the tests parse
 * times into minutes and check ranges, midpoints and durations with a minute or two of tolerance
 * rather than exact strings. The `HostDeletes` shadow records deleted widget ids for the lifecycle
 * test, and `setUp`/`tearDown` pin and restore the default zone and locale, which some tests
 * change.
 */
package at.zendavia.solar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import at.zendavia.license.License;
import at.zendavia.preference.PreferenceUtils;
import at.zendavia.solar.R;
import at.zendavia.solar.TestHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.HostDeletes.class)
public class WidgetProviderTest {
    /** The host's side of deleting a widget id. */
    @Implements(AppWidgetHost.class)
    public static class HostDeletes extends ShadowAppWidgetHost {
        /**
         * Static, so the list is shared across all shadow instances; `setUp` clears it so each
         * test starts empty.
         */
        static final List<Integer> deleted = new ArrayList<>();

        @Implementation
        protected void deleteAppWidgetId(int id) {
            deleted.add(id);
        }
    }

    /**
     * Captured when the test instance is created, before `setUp` changes the default, so
     * `tearDown` can restore the machine's values.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();
    private final Locale phoneLocale = Locale.getDefault();
    private Application app;
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() {
        TestHost.freshApp();
        HostDeletes.deleted.clear();
        // A fixed default zone keeps results independent of the machine running the tests; the DST
        // test overrides it with its own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(phoneZone);
        Locale.setDefault(phoneLocale);
    }

    private SharedPreferences prefs() {
        return PreferenceUtils.getPreferences(app);
    }

    /**
     * Creates a widget and stores a fixed location with the phone location turned off and
     * `finish_configuration` set, so that the provider draws it as configured; `zone` may be empty
     * when a test uses the phone's zone instead.
     */
    private int widget(String latitude, String zone) {
        int id = host.createWidget(WidgetProvider.class, R.layout.widget_layout_0);
        String k = "#" + id + "_";
        prefs().edit().putBoolean(k + "phone_location_checkbox", false)
                .putString(k + "location_name_text", "New Delhi")
                .putString(k + "location_latitude", latitude)
                .putString(k + "location_longitude", "77.2090")
                .putString(k + "location_timezone_id", zone)
                .putBoolean(k + "finish_configuration", true).commit();
        return id;
    }

    /**
     * Stores the appearance choice and redraws at once, so the next `text()` call sees the new
     * layout.
     */
    private void appearance(int id, String value) {
        prefs().edit().putString("#" + id + "_layout_appearance_list", value).commit();
        WidgetProvider.WidgetUpdater.refreshWidget(app, id);
    }

    private String text(int id, int viewId) {
        TextView view = host.getViewFor(id).findViewById(viewId);
        // Hidden views yield `null`, so `assertNull` checks that a slot is not shown, while `""`
        // means shown but empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Intent click(int id) {
        host.getViewFor(id).findViewById(R.id.widget_layout).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns minutes after midnight for the first H:MM in the text. Any "M" switches to 12-hour
     * parsing: "12:15 AM" gives 0*60+15=15, "7:05 PM" gives 19*60+5=1145, and "18:30" stays 1110.
     */
    private static int minutes(String time) {
        Matcher m = Pattern.compile("(\\d+):(\\d\\d)").matcher(time);
        assertTrue(time, m.find());
        int hours = Integer.parseInt(m.group(1));
        if (time.contains("M"))
            hours = hours % 12 + (time.contains("PM") ? 12 : 0);
        return hours * 60 + Integer.parseInt(m.group(2));
    }

    private static void assertDuration(int expected, String text) {
        // Accepts "Nh", "Nh M'" or "M'"; for example "12h 5'" counts as 725 and "45'" as 45. The
        // one-minute tolerance absorbs rounding of the displayed times.
        Matcher m = Pattern.compile("(\\d+)h(?: (\\d+)')?|(\\d+)'").matcher(text);
        assertTrue(text, m.matches());
        int got = m.group(3) != null ? Integer.parseInt(m.group(3))
                : 60 * Integer.parseInt(m.group(1)) + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
        assertTrue(text + " vs " + expected, Math.abs(got - expected) <= 1);
    }

    private static void assertBetween(String time, String from, String to) {
        // Both bounds are inclusive and are compared as minutes of the day.
        assertTrue(time, minutes(time) >= minutes(from) && minutes(time) <= minutes(to));
    }

    @Test
    public void hostUpdateShowsSunTimesAndClickOpensSettings() {
        TestHost.license(app);
        int id = widget("28.6139", "Asia/Kolkata");
        // Sent the way a host update would be: addressed to this package and carrying the widget
        // id, with the idle delivering it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The location label carries the location zone's offset from UTC.
        assertEquals("New Delhi (+5:30)", text(id, R.id.tc_text));
        String sunrise = text(id, R.id.bl_text), sunset = text(id, R.id.br_text);
        assertBetween(sunrise, "5:10", "7:30");
        assertBetween(sunset, "17:10", "19:40");
        // The centre text is the day length, which should equal sunset minus sunrise within a
        // minute.
        assertDuration(minutes(sunset) - minutes(sunrise), text(id, R.id.bc_text));
        Intent opened = click(id);
        assertEquals(WidgetSettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The click carries the widget id, so the settings screen edits this widget's keys.
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void appearancesShowTheirTimes() {
        TestHost.license(app);
        int id = widget("28.6139", "Asia/Kolkata");
        // Appearance "0" shows sunrise and sunset but hides the centre slot.
        appearance(id, "0");
        String sunrise = text(id, R.id.bl_text), sunset = text(id, R.id.br_text);
        assertNull(text(id, R.id.bc_text));
        appearance(id, "2");
        assertEquals(sunrise, text(id, R.id.bl_text));
        // Appearance "2" puts solar noon in the centre: twice its minutes must be within 2 of
        // sunrise plus sunset.
        assertTrue(Math.abs(2 * minutes(text(id, R.id.bc_text)) - minutes(sunrise) - minutes(sunset)) <= 2);
        appearance(id, "3");
        // Appearance "3" spans the night, starting at tonight's sunset and ending at the next
        // sunrise.
        String start = text(id, R.id.bl_text), end = text(id, R.id.br_text);
        assertBetween(start, "17:10", "19:40");
        assertBetween(end, "5:10", "7:30");
        assertNull(text(id, R.id.bc_text));
        // Wraps past midnight: a start of 18:30 (1110) and an end of 6:00 (360) give 360+1440-1110
        // = 690 minutes.
        int night = minutes(end) + 1440 - minutes(start);
        appearance(id, "4");
        assertDuration(night, text(id, R.id.bc_text));
        appearance(id, "5");
        // Appearance "5" shows mid-night: (1110 + 690/2) % 1440 = 15, that is 0:15.
        assertTrue(Math.abs((minutes(start) + night / 2) % 1440 - minutes(text(id, R.id.bc_text))) <= 1);

        // At latitude 90 the centre slot of appearance "1" is still shown but left empty.
        prefs().edit().putString("#" + id + "_location_latitude", "90").commit();
        appearance(id, "1");
        assertEquals("", text(id, R.id.bc_text));
    }

    @Test
    public void nightRangeEndCarriesTonightsDstChange() {
        TestHost.license(app);
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        // A zone with no raw offset whose 2-hour DST (7200000 ms) begins at the start of today and
        // ends at the start of tomorrow, so the night range crosses a clock change.
        TimeZone.setDefault(new SimpleTimeZone(0, "Switch", today.get(Calendar.MONTH), today.get(Calendar.DATE), 0,
                7200000, tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 0, 7200000));
        // An empty location zone plus `phone_timezone_checkbox` makes the widget use the default
        // zone set above.
        int id = widget("51.48", "");
        prefs().edit().putBoolean("#" + id + "_phone_timezone_checkbox", true)
                .putString("#" + id + "_location_longitude", "0").commit();
        appearance(id, "3");
        // Only the night's end, which lies after the change, gets a parenthesised signed 1 suffix;
        // the start has none.
        assertTrue(text(id, R.id.br_text), text(id, R.id.br_text).matches(".+ \\([+-]1\\)"));
        assertFalse(text(id, R.id.bl_text).contains("("));
    }

    @Test
    public void messagesReplaceTheTimes() {
        TestHost.license(app);
        int id = widget("28.6139", "Asia/Kolkata");
        // Without a longitude the location counts as unknown, and the message replaces the time
        // slots.
        prefs().edit().remove("#" + id + "_location_longitude").commit();
        appearance(id, "1");
        assertEquals(app.getString(R.string.location_unknown), text(id, R.id.tc_text));
        assertNull(text(id, R.id.bl_text));

        // Calendar.getInstance(zone, locale) counts Buddhist years for this locale.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-ca-buddhist"));
        appearance(id, "1");
        // A Buddhist-calendar year such as 25xx is rejected with an out-of-range message in place
        // of the times.
        assertTrue(text(id, R.id.tc_text), text(id, R.id.tc_text).matches("The year 25\\d\\d is out of range"));
        assertNull(text(id, R.id.br_text));
    }

    @Test
    public void notLicensedShowsSummaryAndClickOpensLicenceScreen() {
        // Without a licence, the widget shows the upper-cased status instead of times, and a click
        // opens the licence screen.
        TestHost.awaitStatus(app, License.LicenseStatus.NOT_LICENSED);
        int id = widget("28.6139", "Asia/Kolkata");
        new WidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        assertEquals(app.getString(R.string.license_status_notlicensed).toUpperCase(Locale.getDefault()),
                text(id, R.id.tc_text));
        assertNull(text(id, R.id.bc_text));
        assertEquals(WidgetBillingActivity.class.getName(), click(id).getComponent().getClassName());
    }

    @Test
    public void lifecycleDropsZombiesAndKeysAndStopsService() {
        int kept = widget("28.6139", "Asia/Kolkata");
        // This widget is bound to the provider but never finishes configuration and is left out of
        // the `onUpdate` ids.
        int zombie = host.createWidget(WidgetProvider.class, R.layout.widget_layout_0);
        prefs().edit().putString("#" + zombie + "_location_name_text", "x")
                .putString("#" + zombie + "1_location_name_text", "y").commit();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.clearStartedServices();
        WidgetProvider provider = new WidgetProvider();

        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {kept});
        // The update deletes the unconfigured id through the host and starts `WidgetService`.
        assertEquals(List.of(zombie), HostDeletes.deleted);
        assertEquals(WidgetService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Deletion removes only keys with the exact `#<id>_` prefix and leaves other widgets' keys
        // alone.
        provider.onDeleted(app, new int[] {zombie});
        assertFalse(prefs().contains("#" + zombie + "_location_name_text"));
        assertTrue(prefs().contains("#" + zombie + "1_location_name_text"));
        assertTrue(prefs().contains("#" + kept + "_finish_configuration"));

        // Disabling the last widget stops the service and clears every preference.
        provider.onDisabled(app);
        assertEquals(WidgetService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());
    }
}
