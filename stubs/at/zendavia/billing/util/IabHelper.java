/*
 * Stand-in for the Play in-app billing helper; there is no store here. Setup succeeds, the
 * inventory reports only purchases that a test recorded, and a purchase flow answers that billing
 * is unavailable, so nothing is sold, unless a test's own call to allowSale lets the next one sell.
 * Results arrive on the main thread, as the real helper delivers them.
 */
package at.zendavia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The store account's purchases by sku: empty unless a test records or allows one. */
    private static final Map<String, PurchaseData> purchases = new HashMap<>();
    /** Order number of the one sale a test allowed, or null: no sale. */
    private static String allowedOrderNumber;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test call: the inventory reports this purchase from now on. */
    public static void recordPurchase(PurchaseData purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** Test call: the next purchase flow sells its item under this order number. */
    public static void allowSale(String orderNumber) {
        allowedOrderNumber = orderNumber;
    }

    /** Test call: forget every purchase and allowed sale. */
    public static void clearPurchases() {
        purchases.clear();
        allowedOrderNumber = null;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public boolean isReady() {
        return setupDone && !disposed;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(() -> {
            setupDone = true;
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(new HashMap<>(purchases));
        handler.post(() -> listener.onInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        final PurchaseData purchase;
        if (allowedOrderNumber == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable");
            purchase = null;
        } else {
            purchase = new PurchaseData(sku, allowedOrderNumber, extraData);
            purchases.put(sku, purchase);
            allowedOrderNumber = null;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        }
        handler.post(() -> listener.onPurchaseFinished(result, purchase));
    }

    /** No purchase activity is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface OnIabSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, PurchaseData purchase);
    }
}
