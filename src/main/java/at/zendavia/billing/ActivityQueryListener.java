/*
 * Receives the result of the license query started in onResume and passes it to the activity's UI
 * thread, where loading ends and onLicensesChanged runs; an error is shown first.
 */
package at.zendavia.billing;

import android.util.Log;

import at.zendavia.license.License;

final class ActivityQueryListener implements BillingManager.LicenseCallback {
    final IabLicenseActivity activity;

    ActivityQueryListener(IabLicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLicensesLoaded(License[] licenses) {
        Log.i("IabLicenseActivity", "Receive " + licenses.length + " licenses");

        if (Log.isLoggable("IabLicenseActivity", Log.DEBUG)) {
            for (License license : licenses) {
                Log.d("IabLicenseActivity", license.toString());
            }
        }

        // The licenses array is read without a null check, so it must be non-null.
        this.activity.runOnUiThread(new LicensesReceivedRunnable(this));
    }

    @Override
    public final void onError(final String error) {
        Log.e("IabLicenseActivity", "onQueryError: " + error);
        this.activity.runOnUiThread(new QueryErrorRunnable(this, error));
    }
}
