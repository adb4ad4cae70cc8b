/*
 * Dialog button listener that, on any click, passes the key field, the license and the callback to
 * OrderInputHandler.handleInput; the dialog button pressed does not change what happens.
 */
package at.zendavia.billing;

import android.content.DialogInterface;
import android.widget.EditText;

import at.zendavia.license.License;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final OrderInputHandler keyHandler;
    private final EditText keyField;
    private final License license;
    private final BillingManager.DialogCallback callback;

    ConfirmClickListener(BillingManager manager, OrderInputHandler keyHandler, EditText keyField, License license, BillingManager.DialogCallback callback) {
        this.keyHandler = keyHandler;
        this.keyField = keyField;
        this.license = license;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.keyHandler.handleInput(this.keyField, this.license, this.callback);
    }
}
