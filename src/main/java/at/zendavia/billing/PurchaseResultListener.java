package at.zendavia.billing;

import android.app.Activity;
import android.util.Log;

import at.zendavia.billing.util.IabHelper;
import at.zendavia.billing.util.IabResult;
import at.zendavia.billing.util.PurchaseData;
import at.zendavia.license.License;

/**
 * Reports the end of one purchase to the caller's PurchaseCallback. A failed result or missing
 * purchase reports the billing response code; otherwise, while the helper is not disposed, the SKU
 * is checked against the requested one and the license records the purchase, with success reported
 * only when it accepts it.
 */
final class PurchaseResultListener implements IabHelper.OnIabPurchaseFinishedListener {
    private final BillingManager.PurchaseCallback listener;
    private final String sku;
    private final License license;
    private final Activity activity;
    private PurchaseFlow flow;

    PurchaseResultListener(PurchaseFlow flow, BillingManager.PurchaseCallback listener, String sku, License license, Activity activity) {
        this.flow = flow;
        this.listener = listener;
        this.sku = sku;
        this.license = license;
        this.activity = activity;
    }

    @Override
    public final void onPurchaseFinished(IabResult result, PurchaseData purchase) {
        if(!result.isFailure() && purchase != null) {
            // Once the helper is disposed, a successful purchase produces no callback.
            if(!this.flow.manager.helper.isDisposed()) {
                if(!purchase.getSku().equals(this.sku)) {
                    String message = String.format("Error purchasing: unexpected purchase sku: %s", new Object[]{purchase.getSku()});
                    this.listener.onPurchaseError(4, message);
                } else if(((AbstractIabLicense)this.license).updatePurchase(this.activity, purchase, null)) {
                    // Level 3 is Log.DEBUG, so the message appears only when debug logging is on
                    // for this tag.
                    if(Log.isLoggable("IabManager", 3)) {
                        Log.d("IabManager", "Purchase successful.");
                    }

                    this.listener.onPurchaseSuccess(this.license);
                } else {
                    this.listener.onPurchaseError(-1, "Error purchasing. Authenticity verification failed.");
                }
            }

        } else {
            this.listener.onPurchaseError(result.getResponse(), "Error purchasing: " + result.getMessage());
        }
    }
}
