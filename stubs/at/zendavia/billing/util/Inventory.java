/*
 * Stand-in for the billing helper's inventory: the purchases the store stand-in holds, by sku.
 */
package at.zendavia.billing.util;

import java.util.Map;

public class Inventory {
    private final Map<String, PurchaseData> purchases;

    Inventory(Map<String, PurchaseData> purchases) {
        this.purchases = purchases;
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public PurchaseData getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** The store stand-in signs nothing, so no purchase has a signature. */
    public PurchaseSignature getSignature(String sku) {
        return null;
    }
}
