/*
 * Key listener for the order dialog: Enter runs OrderInputHandler.handleInput with the field,
 * license and callback, then dismisses the dialog.
 */
package at.zendavia.billing;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import at.zendavia.license.License;

final class KeyConfirmListener implements View.OnKeyListener {
    private final OrderInputHandler keyHandler;
    private final EditText keyField;
    private final License license;
    private final BillingManager.DialogCallback callback;
    private final AlertDialog dialog;

    KeyConfirmListener(BillingManager manager, OrderInputHandler keyHandler, EditText keyField, License license, BillingManager.DialogCallback callback, AlertDialog dialog) {
        this.keyHandler = keyHandler;
        this.keyField = keyField;
        this.license = license;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Acts only on ACTION_DOWN (0) of KEYCODE_ENTER (66), so the key's release does not handle
        // the input a second time.
        if(event.getAction() == 0 && keyCode == 66) {
            this.keyHandler.handleInput(this.keyField, this.license, this.callback);
            this.dialog.dismiss();
            // Returning true consumes the key; every other key returns false and goes through to
            // the view.
            return true;
        } else {
            return false;
        }
    }
}
