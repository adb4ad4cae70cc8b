package at.zendavia.billing;

import android.content.Context;

import at.zendavia.license.License;

/**
 * This interface defines an Android view which is aware of the internal IAB
 * implementation details and can be used to display different messages or
 * dialogs.
 */
public interface IabView {
    /**
     * Show a license conflict dialog to the user to correct (create or change) the
     * subscription code or provide a valid order number.
     * @param license         the invalid license which caused the dialog.
     * @param title           the title of this dialog.
     * @param message         the message of the dialog.
     * @param subscriptionHint a hint for the subscription code field in the dialog.
     * @see at.zendavia.license.License#getStatus(android.content.Context)
     */
    void showConflictDialog(License license, String title, String message, String subscriptionHint);

    /**
     * Starts a new InApp billing transaction for a single {@link at.zendavia.license.License}.
     *
     * @param license        the {@link at.zendavia.license.License} to 'purchase' via Google IAB.
     * @param verifyPurchase true, if the purchase should be verified.
     */
    void startPurchase(License license, boolean verifyPurchase);

    /**
     * Get the context of the current view, usable for everything the view needs to
     * implement the proposed operations of this interface.
     */
    Context getContext();
}
