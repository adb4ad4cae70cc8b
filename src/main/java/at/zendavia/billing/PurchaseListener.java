/*
 * Receives the outcome of a purchase flow and forwards it to the activity's UI thread through
 * PurchaseSuccessRunnable or PurchaseErrorRunnable.
 */
package at.zendavia.billing;

import android.util.Log;

import at.zendavia.license.License;

final class PurchaseListener implements BillingManager.PurchaseCallback {
    final IabLicenseActivity activity;

    PurchaseListener(IabLicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPurchaseSuccess(License lic) {
        // Adding the bought license makes the next onResume query include it; addLicenses skips
        // duplicates.
        this.activity.addLicenses(new License[]{lic});
        this.activity.runOnUiThread(new PurchaseSuccessRunnable(this));
    }

    @Override
    public final void onPurchaseError(final int code, final String errorMsg) {
        Log.w("IabLicenseActivity", String.format("onPurchaseError (%s): %s", code, errorMsg));
        this.activity.runOnUiThread(new PurchaseErrorRunnable(this, code, errorMsg));
    }
}
