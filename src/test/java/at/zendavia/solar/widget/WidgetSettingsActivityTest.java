/*
 * Robolectric tests for the per-widget settings screen. `build` makes the launch intent with an
 * optional widget id, and `open` starts a full lifecycle for widget 7, whose preferences all use
 * the `#7_` prefix. The tests cover finishing configuration, cancelling without an id, moving
 * older global keys into per-widget keys, the two-pane tablet headers and the one-time permission
 * toast. `WidgetConfig` is read afterwards to check what the widget will actually use.
 */
package at.zendavia.solar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import at.zendavia.preference.PreferenceUtils;
import at.zendavia.solar.R;
import at.zendavia.solar.TestHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.freshApp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceUtils.getPreferences(app);
    }

    private ActivityController<WidgetSettingsActivity> build(Integer id) {
        Intent intent = new Intent(app, WidgetSettingsActivity.class);
        if (id != null)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(WidgetSettingsActivity.class, intent);
    }

    private WidgetSettingsActivity open() {
        return build(7).setup().get();
    }

    @Test
    public void doneStoresConfigurationAndDrawsWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).bindAppWidgetId(7, new ComponentName(app, WidgetProvider.class));
        WidgetSettingsActivity activity = open();
        assertNotNull(activity.findPreference("#7_phone_location_checkbox"));
        assertNotNull(activity.findPreference("#7_location_name_text"));
        assertNotNull(activity.findPreference("#7_layout_appearance_list"));
        assertNotNull(activity.findPreference("#7_layout_style_list"));
        // The result is already OK when the screen opens, yet nothing is drawn until Done is
        // chosen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(manager).getViewFor(7));

        // Done finishes the screen, marks the configuration finished so `WidgetConfig` is valid,
        // and draws the widget.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done)));
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean("#7_finish_configuration", false));
        assertTrue(new WidgetSettingsActivity.WidgetConfig(app, 7).isValid());
        assertNotNull(shadowOf(manager).getViewFor(7));
    }

    @Test
    public void withoutIdCancelsAndDropsItsKeys() {
        prefs.edit().putString("#0_location_name_text", "Wien").putString("#7_location_name_text", "Graz").commit();
        WidgetSettingsActivity activity = build(null).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Without an id, the keys of id 0 are removed while other widgets' keys remain.
        assertFalse(prefs.contains("#0_location_name_text"));
        assertTrue(prefs.contains("#7_location_name_text"));
    }

    /**
     * Opens the list dialog, clicks the entry at `index`, then dismisses and idles so the new
     * value is stored before it is read back.
     */
    private static void pick(WidgetSettingsActivity activity, ListPreference list, int index) {
        list.performClick(activity.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) list.getDialog();
        dialog.getListView().performItemClick(null, index, index);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appearanceAndStyleAreKeptPerWidget() {
        // Global keys sit next to a per-widget appearance, so the test can check the migration.
        prefs.edit().putString("layout_style_list", "3").putBoolean("show_location_checkbox", false)
                .putString("#7_layout_appearance_list", "4").putString("layout_appearance_list", "0").commit();
        WidgetSettingsActivity activity = open();
        ListPreference style = (ListPreference) activity.findPreference("#7_layout_style_list");
        ListPreference appearance = (ListPreference) activity.findPreference("#7_layout_appearance_list");
        // On open, the global style "3" moves into widget 7 as "Column", but the widget's own
        // appearance "4" wins over the global "0". The global show-location value is copied, and
        // all global keys are removed.
        assertEquals("Column", style.getSummary());
        assertEquals("4", appearance.getValue());
        assertFalse(((CheckBoxPreference) activity.findPreference("#7_show_location_checkbox")).isChecked());
        assertFalse(prefs.contains("layout_style_list"));
        assertFalse(prefs.contains("layout_appearance_list"));
        assertFalse(prefs.contains("show_location_checkbox"));

        // Clicking the checkbox turns the time offset off, the opposite of the default that widget
        // 8 shows below.
        activity.findPreference("#7_show_time_offset_checkbox").performClick(activity.getPreferenceScreen());
        pick(activity, appearance, 3);
        pick(activity, style, 2);
        assertEquals("Night with time change", appearance.getSummary());
        assertEquals("Large", style.getSummary());

        WidgetSettingsActivity.WidgetConfig config = new WidgetSettingsActivity.WidgetConfig(app, 7);
        // Entry 3 is the night-with-time-change appearance, and style entry 2 ("Large") selects
        // `widget_layout_2`.
        assertEquals(3, config.getAppearance());
        assertEquals(R.layout.widget_layout_2, config.getLayout());
        assertFalse(config.showLocation());
        assertFalse(config.showTimeOffset());
        // Widget 8 has no keys of its own, so it gets the defaults: appearance 1,
        // `widget_layout_0`, and the time offset shown.
        WidgetSettingsActivity.WidgetConfig other = new WidgetSettingsActivity.WidgetConfig(app, 8);
        assertEquals(1, other.getAppearance());
        assertEquals(R.layout.widget_layout_0, other.getLayout());
        assertTrue(other.showTimeOffset());
    }

    private static PreferenceFragment fragment(Activity activity) {
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        // The last fragment added is the one on screen after a header click.
        return (PreferenceFragment) fragments.get(fragments.size() - 1);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletHeadersOpenLocationAndAppearanceFragments() {
        WidgetSettingsActivity activity = open();
        assertNotNull(fragment(activity).findPreference("#7_phone_location_checkbox"));
        assertNotNull(fragment(activity).findPreference("#7_location_name_text"));

        activity.onHeaderClick((PreferenceActivity.Header) activity.getListAdapter().getItem(1), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity) instanceof WidgetSettingsActivity.AppearancePreferenceFragment);
        assertNotNull(fragment(activity).findPreference("#7_show_location_checkbox"));
        assertNotNull(fragment(activity).findPreference("#7_layout_style_list"));

        activity.onHeaderClick((PreferenceActivity.Header) activity.getListAdapter().getItem(0), 0);
        shadowOf(Looper.getMainLooper()).idle();
        CheckBoxPreference zone = (CheckBoxPreference) fragment(activity).findPreference("#7_phone_timezone_checkbox");
        // The phone zone option depends on the phone location checkbox and keeps its own off
        // summary.
        assertEquals("#7_phone_location_checkbox", zone.getDependency());
        assertEquals(app.getString(R.string.pref_descr_phone_timezone_off), zone.getSummaryOff());
    }

    private void assertHint(Integer message, String... permissions) {
        // Replaces the app's requested permissions, resets the toast count and opens the screen,
        // expecting either no toast or exactly one with `message`.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = permissions;
        ShadowToast.reset();
        open();
        if (message == null) {
            assertEquals(0, ShadowToast.shownToastCount());
        } else {
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void resumeShowsOnePermissionHint() {
        String net = "android.permission.INTERNET", state = "android.permission.ACCESS_NETWORK_STATE";
        String fine = "android.permission.ACCESS_FINE_LOCATION";
        // All three permissions give no hint, and none gives the combined hint. Missing
        // `ACCESS_NETWORK_STATE` alone shows the network hint even though `INTERNET` is present,
        // and missing fine location shows the locating hint.
        assertHint(null, net, state, fine);
        assertHint(R.string.no_network_and_locating_permissions);
        assertHint(R.string.no_network_permission, net, fine);
        assertHint(R.string.no_locating_permission, net, state);
    }
}
