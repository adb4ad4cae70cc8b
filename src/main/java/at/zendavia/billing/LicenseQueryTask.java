/*
 * Runs on the background thread that AbstractIabLicense.getStatus starts, asking the shared
 * BillingManager to check one license with the given callback. If starting the check throws,
 * lastQueryTime is reset to 0, so a later getStatus call can start a new query rather than staying
 * at -1.
 */
package at.zendavia.billing;

import android.content.Context;
import android.util.Log;

import at.zendavia.license.License;

final class LicenseQueryTask implements Runnable {
    private AbstractIabLicense license;
    private final Context context;
    private final BillingManager.LicenseCallback callback;
    private final License licenseToQuery;

    LicenseQueryTask(AbstractIabLicense license, Context context, BillingManager.LicenseCallback callback,
                            License licenseToQuery) {
        this.license = license;
        this.context = context;
        this.callback = callback;
        this.licenseToQuery = licenseToQuery;
    }

    @Override
    public final void run() {
        try {
            BillingManager iab = BillingManager.getInstance(context);
            iab.checkLicense(callback, new License[]{licenseToQuery});
        } catch (Exception ex) {
            // reset to allow future updates, even on error!
            license.lastQueryTime = 0L;
            Log.e("AbstractIabLicense", "License query error: " + ex.getMessage());
        }
    }
}
