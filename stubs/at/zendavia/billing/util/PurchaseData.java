/*
 * Stand-in for the billing helper's purchase record: its sku, order number and developer payload.
 */
package at.zendavia.billing.util;

public class PurchaseData {
    private final String sku;
    private final String orderNumber;
    private final String payload;

    public PurchaseData(String sku, String orderNumber, String payload) {
        this.sku = sku;
        this.orderNumber = orderNumber;
        this.payload = payload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getPayload() {
        return payload;
    }
}
