package at.zendavia.billing;

import android.content.Context;
import android.util.Log;

import at.zendavia.billing.util.PurchaseData;
import at.zendavia.billing.util.PurchaseSignature;
import at.zendavia.license.License;
import at.zendavia.util.SecureValue;

/**
 * This class is an abstract {@link at.zendavia.license.License}
 * implementation based on Google Billing API.
 * Every {@link at.zendavia.license.License} which hold a {@link at.zendavia.billing.util.PurchaseData}
 * instance should inherit from this class.
 * The implementation of this class is not thread-safe.
 */
public abstract class AbstractIabLicense implements License {
    private static final long QUERY_INTERVAL = 12 * 60 * 60 * 1000L; // ms
    private final String sku;
    private final long queryIntervalMillis;

    private PurchaseData purchaseInfo;
    private SecureValue storage;
    long lastQueryTime;

    public AbstractIabLicense(String sku) {
        this(sku, QUERY_INTERVAL);
    }

    private AbstractIabLicense(String sku, long queryInterval) {
        this.sku = sku == null || sku.isEmpty() ? "INVALID" : sku;
        this.queryIntervalMillis = QUERY_INTERVAL > 0 ? QUERY_INTERVAL : -1L;
    }

    @Override
    public final String getName(Context context) {
        if (storage == null) {
            // try a read from preferences!
            storage = SecureValue.load(context, "iab.sku_" + sku);
        }

        if (storage == null) {
            // nothing set, set the default payload
            setPayload(context, SecureValue.generate(5));
        }

        if (storage != null) {
            return storage.getValue();
        }

        return ""; // empty license name
    }

    @Override
    public final LicenseStatus getStatus(Context context) {
        Context ctx = context.getApplicationContext();
        if ((queryIntervalMillis < 0L || this.lastQueryTime + queryIntervalMillis < System.currentTimeMillis()) && lastQueryTime >= 0L) {
            lastQueryTime = -1L; // execute the query only once, until finished (or failed)

            // do the query on a background thread!
            LicenseQueryCallback callback = new LicenseQueryCallback(this);
            Runnable r = new LicenseQueryTask(this, ctx, callback, this);
            new Thread(r).start();
        }

        if (queryIntervalMillis <= 0L) {
            // no query interval - license status is still pending!
            return LicenseStatus.PENDING;
        }

        if (purchaseInfo == null) {
            // current state or update result is 'NO LICENSE!'
            return LicenseStatus.NOT_LICENSED;
        }

        String payload = this.purchaseInfo.getPayload();
        if (payload == null || payload.isEmpty()) {
            // no developer payload to check
            return LicenseStatus.LICENSED;
        } else {
            // check valid payload!
            return payload.equalsIgnoreCase(getName(context)) ? LicenseStatus.LICENSED : LicenseStatus.CONFLICT;
        }
    }

    /**
     * Set the payload for this in-app-purchase and store it in the preferences
     * (or delete the stored one, if {@code null}).
     *
     * @param context the context of the method.
     * @param payload the new payload for this license.
     */
    protected final void setPayload(Context context, SecureValue payload) {
        this.storage = payload;
        String skuKey = "iab.sku_" + sku;
        if (storage != null) {
            SecureValue.save(context, skuKey, storage);
        } else {
            SecureValue.delete(context, skuKey);
        }
    }

    /**
     * Update the current in-app-purchase status based on the last purchase query (or verification),
     * including valid payload.
     *
     * @param context       the current context of this license.
     * @param purchaseInfo  the received purchase summary info.
     * @param purchaseExtra the received purchase signature/origin-data.
     * @return true, if the license status has changed.
     */
    protected boolean updatePurchase(Context context, PurchaseData purchaseInfo, PurchaseSignature purchaseExtra) {
        if (lastQueryTime == 0L) {
            if (Log.isLoggable("AbstractIabLicense", Log.DEBUG))
                Log.d("AbstractIabLicense", "Try to update in invalid state, license is not pending!");

            return false;
        }

        if (purchaseInfo != null) {
            final String skuNew = purchaseInfo.getSku() != null ? purchaseInfo.getSku() : "";
            if (!skuNew.equalsIgnoreCase(sku)) {
                // not valid, for different sku!
                Log.w("AbstractIabLicense", String.format("Update failed, sku '%s' is not correct!", skuNew));
                return false;
            }
        }

        final LicenseStatus old = getStatus(context);

        this.purchaseInfo = purchaseInfo;
        this.lastQueryTime = System.currentTimeMillis();
        if (getStatus(context) != old) {
            if (Log.isLoggable("AbstractIabLicense", Log.DEBUG)) {
                Log.d("AbstractIabLicense", String.format("On update '%s' license (valid %s)", sku, (purchaseInfo != null)));
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getActionText() {
        return this.sku;
    }

    /**
     * Verify the order number against the current purchase. If it matches, the payload
     * of the purchase is set as the payload of this license.
     *
     * @param context the current context of the method.
     * @param orderNumber the order number to check.
     * @return true, if the order number matches and the purchase has a payload, false otherwise.
     */
    protected final boolean verifyOrderNumber(Context context, String orderNumber) {
        if (orderNumber == null || purchaseInfo == null) {
            return false; // no result!
        }

        if (orderNumber.equalsIgnoreCase(purchaseInfo.getOrderNumber())) {
            String payload = this.purchaseInfo.getPayload();

            if (Log.isLoggable("AbstractIabLicense", Log.DEBUG))
                Log.d("AbstractIabLicense", String.format("Order number is valid, set payload: %s", payload));

            if (payload != null && payload.length() > 0) {
                // recognized order number, update payload
                setPayload(context, new SecureValue(payload));
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // shorten the sku: keep the first and last 3 chars, the count of the hidden ones in between
        StringBuilder tmp = new StringBuilder(sku);
        int count = tmp.length();
        if (count > 7) {
            tmp.delete(3, tmp.length() - 3);
            count -= 6;
            tmp.insert(3, count);
        }
        return String.format("%s(%s)", getClass().getSimpleName(), tmp);
    }
}
