package at.zendavia.billing;

import android.app.Activity;

import at.zendavia.license.License;

/**
 * Loaded-licenses callback that starts a purchase for one license. When licenses load it launches
 * the helper's purchase flow, using the license's action text as the SKU and "subs" or "inapp" by
 * the subscription flag, and leaves the outcome to a PurchaseResultListener; a load error is
 * reported as purchase error -1.
 */
final class PurchaseFlow implements BillingManager.LicenseCallback {
    private final License license;
    private final boolean subscription;
    private final Activity activity;
    private final int requestCode;
    private final BillingManager.PurchaseCallback listener;
    final BillingManager manager;

    PurchaseFlow(BillingManager manager, License license, boolean subscription, Activity activity, int requestCode, BillingManager.PurchaseCallback listener) {
        this.manager = manager;
        this.license = license;
        this.subscription = subscription;
        this.activity = activity;
        this.requestCode = requestCode;
        this.listener = listener;
    }

    @Override
    public final void onLicensesLoaded(License[] licenses) {
        String sku = this.license.getActionText();
        String itemType = this.subscription?"subs":"inapp";

        PurchaseResultListener resultListener = new PurchaseResultListener(this, this.listener, sku, this.license, this.activity);
        // The result arrives at PurchaseResultListener, and the activity must forward its result
        // through BillingManager.handleActivityResult with the same request code.
        this.manager.helper.launchPurchaseFlow(this.activity, sku, itemType, this.requestCode, resultListener, this.license.getName(this.activity));
    }

    @Override
    public final void onError(String message) {
        this.listener.onPurchaseError(-1, message);
    }
}
