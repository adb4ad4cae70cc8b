/*
 * Confirms a handled conflict dialog by posting a ResultRunnable to the activity's UI thread.
 */
package at.zendavia.billing;

final class ResultCallback implements BillingManager.DialogCallback {
    final IabLicenseActivity activity;

    ResultCallback(IabLicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirmed() {
        this.activity.runOnUiThread(new ResultRunnable(this));
    }
}
