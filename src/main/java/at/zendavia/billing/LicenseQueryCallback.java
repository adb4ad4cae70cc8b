package at.zendavia.billing;

import android.util.Log;

import at.zendavia.license.License;

final class LicenseQueryCallback implements BillingManager.LicenseCallback {
    private AbstractIabLicense license;

    LicenseQueryCallback(AbstractIabLicense license) {
        this.license = license;
    }

    @Override
    public final void onLicensesLoaded(License[] licenses) {
        // nothing to do here
    }

    @Override
    public final void onError(String error) {
        // reset to allow future updates, even on error!
        license.lastQueryTime = 0L;
        Log.e("AbstractIabLicense", "License query error: " + error);
    }
}
