/*
 * Robolectric tests for the licence screen that a widget click opens. Each test starts from
 * `TestHost.freshApp()` with one widget set up for Vienna under its `#<id>_` preference keys. The
 * tests then drive the activity through purchase and code entry and check the status texts,
 * dialogs, toasts and widget redraws. The `open()` and `enter()` helpers idle the main looper
 * until the screen or dialog has settled, so assertions never see a half-loaded state.
 */
package at.zendavia.solar.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.zendavia.billing.util.IabHelper;
import at.zendavia.billing.util.PurchaseData;
import at.zendavia.license.License.LicenseStatus;
import at.zendavia.preference.PreferenceUtils;
import at.zendavia.solar.R;
import at.zendavia.solar.TestHost;
import at.zendavia.solar.license.PremiumLicenseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetBillingActivityTest {
    private Application app;
    private ShadowAppWidgetManager host;
    private PremiumLicenseManager license;
    private int widget;

    @Before
    public void setUp() {
        TestHost.freshApp();
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
        // Makes every update inflate a new view, so the `assertNotSame` after `pause()` can tell
        // that the widget was redrawn.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        license = PremiumLicenseManager.getInstance();
        widget = host.createWidget(WidgetProvider.class, R.layout.widget_layout_0);
        // Marks the widget as configured, with its phone location turned off and a fixed location,
        // so `WidgetProvider` can draw it without any location lookup.
        PreferenceUtils.getPreferences(app).edit()
                .putBoolean("#" + widget + "_phone_location_checkbox", false)
                .putString("#" + widget + "_location_name_text", "Wien")
                .putString("#" + widget + "_location_latitude", "48.2")
                .putString("#" + widget + "_location_longitude", "16.37")
                .putString("#" + widget + "_location_timezone_id", "Europe/Vienna")
                .putBoolean("#" + widget + "_finish_configuration", true).commit();
    }

    /**
     * `setup()` runs create, start and resume. The loop then waits until `screen_wait` is `GONE`,
     * which means the licence status has loaded and the status texts can be asserted.
     */
    private WidgetBillingActivity open() {
        WidgetBillingActivity activity = Robolectric.buildActivity(WidgetBillingActivity.class).setup().get();
        TestHost.idleUntil(() -> activity.findViewById(R.id.screen_wait).getVisibility() == View.GONE);
        return activity;
    }

    private String text(android.app.Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the code dialog from the action button and types `code` into its `EditText`. It
     * submits by Enter key or by the positive button, then idles so that the toast and status
     * change have happened before the caller asserts. The dialog is returned so the caller can
     * check that it closed.
     */
    private AlertDialog enter(WidgetBillingActivity activity, String code, boolean enterKey) {
        activity.findViewById(R.id.action_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(code);
        if (enterKey)
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        else
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void widgetClickOpensLicenceScreen() {
        // Requests only the network permissions and no location permission, which is what makes
        // the caution text asserted below appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
        WidgetProvider.WidgetUpdater.refreshWidget(app, widget);
        host.getViewFor(widget).findViewById(R.id.widget_layout).performClick();
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetBillingActivity.class.getName(), click.getComponent().getClassName());

        // Only `create()` runs here, so the wait screen is still visible and status loading has
        // not finished before `start().resume()`.
        ActivityController<WidgetBillingActivity> controller =
                Robolectric.buildActivity(WidgetBillingActivity.class, click).create();
        WidgetBillingActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_wait).getVisibility());
        controller.start().resume();
        TestHost.idleUntil(() -> activity.findViewById(R.id.screen_wait).getVisibility() == View.GONE);
        assertEquals("Not licensed", text(activity, R.id.status_summary_text));
        assertEquals(app.getString(R.string.license_status_descr_notlicensed), text(activity, R.id.status_descr_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_button).getVisibility());
        assertEquals("Upgrade", text(activity, R.id.action_button));
        assertEquals("No location permission. Some features will not work.",
                text(activity, R.id.permission_caution_text));

        View drawn = host.getViewFor(widget);
        // Pausing the licence screen redraws the widget, so its view instance changes.
        controller.pause();
        assertNotSame(drawn, host.getViewFor(widget));
    }

    @Test
    public void upgradeSellsOnlyWhenTheStoreDoes() {
        WidgetBillingActivity activity = open();
        // Without `allowSale` the store answers with "Billing unavailable", and the status stays
        // `NOT_LICENSED`.
        activity.findViewById(R.id.action_button).performClick();
        TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Error purchasing: Billing unavailable",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(LicenseStatus.NOT_LICENSED, license.getStatus(app));

        // Once the sale is allowed, a second click completes the purchase. `awaitStatus` blocks
        // until `LICENSED`, after which the widget shows a non-empty `bl_text` and the screen
        // shows "Premium".
        IabHelper.allowSale("GPA.9");
        activity.findViewById(R.id.action_button).performClick();
        TestHost.awaitStatus(app, LicenseStatus.LICENSED);
        TextView sunrise = host.getViewFor(widget).findViewById(R.id.bl_text);
        assertTrue(sunrise.getVisibility() == View.VISIBLE && sunrise.getText().length() > 0);
        assertEquals("Premium", text(activity, R.id.status_summary_text));
    }

    @Test
    public void purchaseOfLicensedLicenceStops() {
        TestHost.license(app);
        WidgetBillingActivity activity = open();
        // Starting a purchase while already licensed ends at once: no dialog appears and the wait
        // screen stays hidden.
        activity.startPurchase(PremiumLicenseManager.getInstance(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_wait).getVisibility());
    }

    @Test
    public void codeDialogSettlesConflict() {
        // A recorded purchase with order number `GPA.77` and name `OTHER` puts the licence into
        // `CONFLICT`, which turns the action button into code entry.
        IabHelper.recordPurchase(new PurchaseData(license.getActionText(), "GPA.77", "OTHER"));
        WidgetBillingActivity activity = open();
        assertEquals(LicenseStatus.CONFLICT, license.getStatus(app));
        assertEquals("Enter code", text(activity, R.id.action_button));

        // A wrong order number submitted with Enter closes the dialog and shows the invalid-order
        // toast, and the conflict remains.
        AlertDialog dialog = enter(activity, "GPA.76", true);
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.license_invalid_order_number), ShadowToast.getTextOfLatestToast());
        assertEquals(LicenseStatus.CONFLICT, license.getStatus(app));

        // Text that does not look like an order number is stored as the licence name and rejected
        // as a subscription code.
        enter(activity, "abc", false);
        assertEquals("abc", license.getName(app));
        assertEquals(app.getString(R.string.license_invalid_subscription_code, "abc"), ShadowToast.getTextOfLatestToast());

        // Lowercase "gpa.77" still matches the recorded `GPA.77`, so the match ignores case. The
        // conflict resolves to `LICENSED`, and the name is taken from the purchase.
        enter(activity, "gpa.77", false);
        assertEquals(LicenseStatus.LICENSED, license.getStatus(app));
        assertEquals("OTHER", license.getName(app));
        assertEquals("Premium", text(activity, R.id.status_summary_text));
    }
}
