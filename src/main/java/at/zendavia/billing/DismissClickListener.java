package at.zendavia.billing;

import android.content.DialogInterface;

import at.zendavia.license.License;

/**
 * Dialog button listener that calls the stored callback's onConfirmed on every click, whatever
 * button was pressed.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    private final BillingManager.DialogCallback callback;
    private final License license;

    DismissClickListener(BillingManager manager, BillingManager.DialogCallback callback, License license) {
        this.callback = callback;
        this.license = license;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.callback.onConfirmed();
    }
}
