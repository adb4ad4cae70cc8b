/*
 * Shows the premium license state for the widget, with a wait screen while loading, and warns
 * about missing network or location permissions. onCreate must run before setLoadingState,
 * onLicensesChanged and onResume, because it creates the wait screen and the license view they
 * use. Leaving the screen in onPause sends the possibly changed license state to the widgets, so
 * their click targets match it.
 */
package at.zendavia.solar.widget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.zendavia.billing.BillingManager;
import at.zendavia.billing.IabLicenseActivity;
import at.zendavia.solar.R;
import at.zendavia.solar.license.PremiumLicenseManager;
import at.zendavia.solar.license.PremiumLicenseView;

/**
 * Activity showing the premium license state of the widget.
 */
public class WidgetBillingActivity extends IabLicenseActivity {

  private View waitScreen;
  private PremiumLicenseView licenseView;
  private PremiumLicenseManager licenseManager;

  @Override
  protected final void setLoadingState(boolean isLoading) {
    // The wait screen and the license view are never shown together: one is visible while the
    // other is gone.
    waitScreen.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    licenseView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
  }

  @Override
  public final void onLicensesChanged() {
    licenseView.refresh();
  }

  @Override
  protected final void showError(String title, String message) {
    Log.e("WidgetBillingActivity", message);
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setMessage(message);
    dialog.setTitle(title);
    dialog.setNeutralButton(android.R.string.ok, null);
    dialog.create().show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.widget_billing_activity);

    waitScreen = findViewById(R.id.screen_wait);

    licenseManager = PremiumLicenseManager.getInstance();
    licenseView = new PremiumLicenseView(this, licenseManager);
    ((FrameLayout) findViewById(R.id.screen_main)).addView(licenseView);

    StringBuilder permissionHint = new StringBuilder();
    boolean hasNetworkPermission = BillingManager.hasNetworkPermissions(this);
    boolean hasLocatingPermission = BillingManager.hasLocationPermission(this);
    // Only one hint is chosen: the combined message when both permissions are missing, otherwise
    // the message for the single missing one.
    if (!hasNetworkPermission && !hasLocatingPermission) {
      permissionHint.append(getString(R.string.no_network_and_locating_permissions));
    }
    else if (!hasNetworkPermission) {
      permissionHint.append(getString(R.string.no_network_permission));
    }
    else if (!hasLocatingPermission) {
      permissionHint.append(getString(R.string.no_locating_permission));
    }

    // The caution text is replaced only when a permission is missing; otherwise the layout's own
    // text stays.
    if (permissionHint.length() > 0) {
      permissionHint.append(" ").append(getString(R.string.missing_permission_caution));
      ((TextView) findViewById(R.id.permission_caution_text)).setText(permissionHint.toString());
    }

    // The premium license is registered with the billing base class only after the license view is
    // in place.
    addLicenses(licenseManager);
  }

  @Override
  protected void onPause() {
    super.onPause();

    int[] widgetIds;
    Intent callerIntent = getIntent();
    // Widget ids carried by the launching intent come first; without them, every widget of this
    // provider is redrawn.
    if (callerIntent != null && callerIntent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
      widgetIds = callerIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    }
    else {
      widgetIds = WidgetProvider.WidgetUpdater.getWidgetIds(this);
    }
    // A null or empty id array skips the update.
    if (widgetIds != null && widgetIds.length > 0) {
      Log.i("WidgetBillingActivity", String.format("Update app widget %s",
          BillingManager.intArrayToString(widgetIds, false)));
      WidgetProvider.WidgetUpdater.updateWidgets(this, null, widgetIds);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The view is refreshed on every resume, so it shows the current license state each time the
    // activity comes back to the foreground.
    licenseView.refresh();
  }

}
