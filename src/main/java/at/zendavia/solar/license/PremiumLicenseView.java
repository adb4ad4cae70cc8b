/*
 * Connects the generic license status view to the premium license and to an IabView that runs the
 * billing dialogs and purchases. The view takes its context from the billing view and exposes the
 * premium license through getLicense. It sends the conflict and upgrade actions to that billing
 * view.
 */
package at.zendavia.solar.license;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import at.zendavia.billing.IabView;
import at.zendavia.license.License;
import at.zendavia.license.LicenseStatusView;
import at.zendavia.solar.R;

@SuppressLint("ViewConstructor")
public class PremiumLicenseView extends LicenseStatusView {

  private final IabView billing;
  private final PremiumLicenseManager license;

  /**
   * Create new license status <code>View</code> object.
   * 
   * @param billingView The Iab view.
   * @param licenseManager The license manager.
   */
  public PremiumLicenseView(final IabView billingView,
      final PremiumLicenseManager licenseManager) {
    super(billingView.getContext());
    billing = billingView;
    license = licenseManager;
  }

  @Override
  protected final License getLicense() {
    return license;
  }

  @Override
  protected final boolean onConflictAction() {
    Resources res = getContext().getResources();
    // The conflict dialog gets its verification title, the code-entry description and the button
    // label from string resources.
    billing.showConflictDialog(license,
        res.getString(R.string.license_verification),
        res.getString(R.string.license_action_descr_entercode),
        res.getString(R.string.license_action_entercode));
    return true;
  }

  @Override
  protected final boolean onUpgradeAction() {
    // Starts the purchase of the premium license through the billing view; returning true reports
    // the action as handled.
    billing.startPurchase(license, true);
    return true;
  }

}
