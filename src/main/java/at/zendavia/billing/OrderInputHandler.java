/*
 * Handles text typed into the license conflict dialog. Text containing a dot is checked as an
 * order number against the license's purchase; other text is stored as the new payload. A toast
 * reports when the license is still unresolved. The dialog callback is confirmed in every case,
 * including empty input.
 */
package at.zendavia.billing;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import at.zendavia.license.License;
import at.zendavia.solar.R;
import at.zendavia.util.SecureValue;

final class OrderInputHandler {
    private final Context context;

    public OrderInputHandler(Context context) {
        this.context = context;
    }

    public final void handleInput(EditText view, License license, BillingManager.DialogCallback callback) {
        // order number or payload entry string?
        String confirmVal = null;
        if (view.length() > 0) {
            confirmVal = view.getText().toString().trim();
        }

        if (confirmVal != null && confirmVal.length() > 0) {
            // an input containing a '.' is treated as order number
            AbstractIabLicense license1 = (AbstractIabLicense) license;
            if (confirmVal.contains(".")) {
                // A match copies the purchase payload into the stored name, which getStatus then
                // compares against that same payload.
                boolean found = license1.verifyOrderNumber(context, confirmVal) &&
                        license1.getStatus(context) != License.LicenseStatus.CONFLICT;
                if (!found) {
                    Toast.makeText(context, R.string.license_invalid_order_number, Toast.LENGTH_LONG).show();
                }
            } else {
                // payload, no other checks
                license1.setPayload(this.context, new SecureValue(confirmVal));
                // The payload is saved even when it differs from the purchase payload, and
                // CONFLICT here means exactly that difference.
                if (license1.getStatus(context) == License.LicenseStatus.CONFLICT) {
                    String msg = this.context.getString(R.string.license_invalid_subscription_code, new String(confirmVal));
                    Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
                }
            }
        }

        // confirm everything was handled (current conflict issues are not handled)
        callback.onConfirmed();
    }
}
