package at.zendavia.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import at.zendavia.license.License;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract activity to handle IAB tasks.
 */
public abstract class IabLicenseActivity extends Activity implements IabView {
    private BillingManager manager;
    private License[] licenses;

    /**
     * This gets called when the state of the licenses may have changed.
     *
     * @see #addLicenses(at.zendavia.license.License...)
     */
    public abstract void onLicensesChanged();

    /**
     * Set the loading state of the activity to indicate to the user that there
     * are some background work.
     *
     * @param isActive The new state.
     */
    protected abstract void setLoadingState(boolean isActive);

    protected abstract void showError(String title, String error);

    /**
     * This is the callback method for the activity result of an asynchronous IAB operation.
     * Results which are handled by the manager trigger {@link #onLicensesChanged()}.
     *
     * @param requestCode the request code for the asynchronous activity result.
     * @param resultCode the result code of the activity.
     * @param data the data as a result of the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!manager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (Log.isLoggable("IabLicenseActivity", Log.DEBUG)) {
                Log.d("IabLicenseActivity", "onActivityResult handled by IabManager.");
            }

            // callback when license may have changed!
            onLicensesChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = BillingManager.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            manager.reset();
            manager = null;
        }
        licenses = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.licenses != null && this.licenses.length > 0) {
            setLoadingState(true);
            manager.checkLicense(new ActivityQueryListener(this), this.licenses);
        }
    }

    /**
     * Add licenses (without duplicates) to the set of licenses which get queried in
     * {@link #onResume()}. The {@link #onLicensesChanged()} gets called once such a query
     * has finished.
     *
     * @param licenses the licenses to query.
     * @see #onLicensesChanged()
     */
    protected final void addLicenses(License... licenses) {
        if (licenses != null && licenses.length > 0) {
            if (this.licenses != null && this.licenses.length > 0) {
                List<License> tmpLicenses = new ArrayList<License>();

                // unique entries of currently set licenses (for query cache)
                for (License l : this.licenses) {
                    if (!tmpLicenses.contains(l)) {
                        tmpLicenses.add(l);
                    }
                }

                // unique entries of newly set licenses (for query cache)
                for (License l : licenses) {
                    if (!tmpLicenses.contains(l)) {
                        tmpLicenses.add(l);
                    }
                }

                // save new changes
                this.licenses = tmpLicenses.toArray(new License[0]);
            } else {
                this.licenses = licenses;
            }
        }
    }

    /* implements IabView interface */

    /**
     * Show a license conflict dialog to the user to correct (create or change) the
     * subscription code or provide a valid order number.<br/>
     * If the {@link at.zendavia.license.License} is not in conflict,
     * {@link at.zendavia.billing.BillingManager.DialogCallback#onConfirmed()} is called instantly.
     *
     * @param license         the invalid license which caused the dialog.
     * @param title           the title of this dialog.
     * @param message         the message of the dialog.
     * @param subscriptionHint a hint for the subscription code field in the dialog.
     * @see at.zendavia.license.License#getStatus(android.content.Context)
     */
    @Override
    public final void showConflictDialog(License license, String title, String message, String subscriptionHint) {
        BillingManager.DialogCallback callback = new ResultCallback(this);
        if (license.getStatus(this) != License.LicenseStatus.CONFLICT) {
            // there is no conflict, nothing to do, call instant!
            callback.onConfirmed();
            return;
        }

        OrderInputHandler handler = new OrderInputHandler(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        EditText input = new EditText(this);
        input.setHint(subscriptionHint);
        input.setSingleLine();
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok,
                new ConfirmClickListener(this.manager, handler, input, license, callback));
        builder.setNegativeButton(android.R.string.cancel,
                new DismissClickListener(this.manager, callback, license));

        AlertDialog dialog = builder.show();
        input.setOnKeyListener(new KeyConfirmListener(this.manager, handler, input, license, callback, dialog));
    }

    /**
     * Starts the IAB license handling for a single {@link at.zendavia.license.License}.
     * If the license is already purchased, the purchase flow is stopped with an error.
     *
     * @param license        the {@link at.zendavia.license.License} to 'purchase' via Google IAB.
     * @param verifyPurchase ignored by this implementation.
     */
    @Override
    public final void startPurchase(License license, boolean verifyPurchase) {
        setLoadingState(true);
        BillingManager.PurchaseCallback callback = new PurchaseListener(this);

        // instant base on status
        switch (license.getStatus(this)) {
            case CONFLICT:
            case NOT_LICENSED:
                // not yet purchased, start the purchase flow
                break;
            case LICENSED:
            case PENDING: {
                // 'purchased' -> skip purchase flow
                String msg = String.format("License '%s' is already purchased!", license.getActionText());
                Log.w("IabManager", String.format("Stop purchase flow: %s", msg));
                callback.onPurchaseError(7, msg);
                return;
            }
        }

        // execute a new purchase flow via IAB
        this.manager.checkLicense(new PurchaseFlow(this.manager, license, true, this,
                9009, callback), new License[]{license});
    }

    /**
     * Get the context of this activity.
     */
    @Override
    public final Context getContext() {
        return this;
    }
}
