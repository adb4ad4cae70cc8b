/*
 * Applies a queried inventory to a fixed set of licenses, then reports to a license callback. Each
 * license's purchase is looked up by its action text (the sku). A null inventory is reported as an
 * error instead.
 */
package at.zendavia.billing;

import android.content.Context;

import at.zendavia.billing.util.Inventory;
import at.zendavia.license.License;

final class InventoryCallbackHandler {
    private final BillingManager.LicenseCallback callback;
    private final License[] licenses;

    public InventoryCallbackHandler(BillingManager.LicenseCallback callback, License[] licenses) {
        this.callback = callback;
        this.licenses = licenses;
    }

    public final void applyInventory(Context context, Inventory inventory) {
        if (inventory == null) {
            onError("Failed to query inventory");
        } else {
            if (this.licenses != null && this.licenses.length > 0) {
                for (License license : this.licenses) {
                    String actionText = license.getActionText();
                    // Every license passed in must be an AbstractIabLicense, or this cast throws
                    // ClassCastException.
                    AbstractIabLicense purchaseData = (AbstractIabLicense) license;
                    if (inventory.hasPurchase(actionText)) {
                        purchaseData.updatePurchase(context, inventory.getPurchase(actionText), inventory.getSignature(actionText));
                    } else {
                        // Passing null clears the license's purchase data. updatePurchase ignores
                        // it while lastQueryTime is 0.
                        purchaseData.updatePurchase(context, null, null);
                    }
                }
            }

            if (callback != null) {
                callback.onLicensesLoaded(licenses);
            }
        }
    }

    public final void onError(String message) {
        if (callback != null) {
            callback.onError(message);
        }
    }
}
