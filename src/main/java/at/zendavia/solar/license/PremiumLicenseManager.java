/*
 * Maps license states to text for the user and keeps the app widgets in step with purchase
 * changes, all through one shared manager object. getDescription and getSummary both pass a
 * LicenseStatus through the lookup table from getStatusIndex. That table turns the status into a
 * case number from 1 to 4, and the case picks a string resource. updatePurchase hands off to the
 * superclass and redraws the widgets that WidgetUpdater finds, but only when the superclass
 * reports a change.
 */
package at.zendavia.solar.license;

import android.content.Context;
import android.util.Log;

import at.zendavia.billing.BillingManager;
import at.zendavia.billing.AbstractIabLicense;
import at.zendavia.billing.util.PurchaseData;
import at.zendavia.billing.util.PurchaseSignature;
import at.zendavia.license.License;
import at.zendavia.solar.R;
import at.zendavia.solar.widget.WidgetProvider;

import java.util.Locale;

public final class PremiumLicenseManager extends AbstractIabLicense {

  private static PremiumLicenseManager instance;
  private static int[] statusIndexCache;

  /**
   * Get the singleton manager instance.
   * 
   * @return The manager.
   */
  public static PremiumLicenseManager getInstance() {
    // The manager is created on the first call, and later calls return that same object, so every
    // caller shares its state.
    if (instance == null) {
      instance = new PremiumLicenseManager();
    }
    return instance;
  }

  /**
   * Hidden constructor.
   */
  protected PremiumLicenseManager() {
    // The name passed to the superclass is built by inserting characters one at a time at index 2,
    // so each insert lands in front of the characters inserted before it.
    super(new StringBuilder("wiscription").insert(2, 'b').insert(2, 'u')
        .insert(2, 's').insert(2, '_').insert(2, 't').insert(2, 'e')
        .insert(2, 'g').insert(2, 'd').toString());
  }

  @Override
  public final String getDescription(final Context context,
      final License.LicenseStatus status) {
    String descr = null;
    // A status whose ordinal has no entry in the table maps to 0, matches no case, and leaves
    // descr null.
    switch (getStatusIndex()[status.ordinal()]) {
    case 1 /* PENDING */:
      break;
    case 2 /* LICENSED */:
      String name = getName(context);
      // A description is built only when getName yields a non-empty name, upper-cased with the
      // default locale; otherwise the method returns null.
      if (name != null && name.length() > 0) {
        descr =
            context.getResources().getString(R.string.license_status_descr_licensed,
                name.toUpperCase(Locale.getDefault()));
      }
      break;
    case 3 /* NOT_LICENSED */:
      descr =
          context.getResources().getString(R.string.license_status_descr_notlicensed);
      break;
    case 4 /* CONFLICT */:
      descr =
          context.getResources().getString(R.string.license_status_descr_conflict);
      break;
    }
    return descr;
  }

  @Override
  public final String getSummary(Context context, License.LicenseStatus status) {
    String summary = null;
    // Unlike getDescription, PENDING gets a text here; statuses the table does not map still
    // return null.
    switch (getStatusIndex()[status.ordinal()]) {
    case 1 /* PENDING */:
      summary =
          context.getResources().getString(R.string.license_status_pending);
      break;
    case 2 /* LICENSED */:
      summary =
          context.getResources().getString(R.string.license_status_licensed);
      break;
    case 3 /* NOT_LICENSED */:
      summary =
          context.getResources().getString(R.string.license_status_notlicensed);
      break;
    case 4 /* CONFLICT */:
      summary =
          context.getResources().getString(R.string.license_status_conflict);
      break;
    }
    return summary;
  }

  @Override
  protected final boolean updatePurchase(final Context context,
      final PurchaseData purchase, final PurchaseSignature signature) {
    boolean changed = super.updatePurchase(context, purchase, signature);
    // Widgets are redrawn only after a real change, so the click target that WidgetUpdater picks
    // (settings when licensed, billing when not licensed or in conflict) follows the new state.
    if (changed) {
      int[] widgetIds = WidgetProvider.WidgetUpdater.getWidgetIds(context);
      // When this provider has no widgets, both the logging and the update are skipped.
      if (widgetIds.length > 0) {
        Log.i("PL", String.format("Update app widget %s",
            BillingManager.intArrayToString(widgetIds, false)));
        WidgetProvider.WidgetUpdater.updateWidgets(context, null, widgetIds);
      }
    }
    return changed;
  }

  /**
   * @return the static statusIndexCache
   */
  private static int[] getStatusIndex() {
    int[] index = statusIndexCache;
    if (index == null) {
      // The array is sized to all LicenseStatus constants, so every ordinal is a valid index; any
      // slot not set below stays 0.
      index = new int[License.LicenseStatus.values().length];
      // Each constant is set in its own try block, so a NoSuchFieldError for one constant leaves
      // only its slot at 0 while the other slots are still filled.
      try {
        index[License.LicenseStatus.CONFLICT.ordinal()] = 4;
      }
      catch (NoSuchFieldError e) {
      }
      try {
        index[License.LicenseStatus.LICENSED.ordinal()] = 2;
      }
      catch (NoSuchFieldError e) {
      }
      try {
        index[License.LicenseStatus.NOT_LICENSED.ordinal()] = 3;
      }
      catch (NoSuchFieldError e) {
      }
      try {
        index[License.LicenseStatus.PENDING.ordinal()] = 1;
      }
      catch (NoSuchFieldError e) {
      }
      // The finished table is stored in the static cache, so later calls skip building it.
      statusIndexCache = index;
    }
    return index;
  }

}
