/*
 * Receives the helper's setup result. On failure it answers every queued request in the manager
 * with the setup error and empties the queue; on success, while the helper is not disposed, it
 * starts the inventory query whose InventoryListener answers the queue.
 */
package at.zendavia.billing;

import at.zendavia.billing.util.IabHelper;
import at.zendavia.billing.util.IabResult;
import at.zendavia.billing.util.Inventory;

final class SetupListener implements IabHelper.OnIabSetupFinishedListener {
    private BillingManager manager;

    SetupListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSetupFinished(IabResult result) {
        if(result.isFailure()) {
            IabResult failure = new IabResult(result, "Problem setting up in-app billing");

            // The list size is read on each pass, so requests added during callbacks are visited
            // before the clear.
            for(int index = 0; index < this.manager.pendingRequests.size(); ++index) {
                InventoryCallbackHandler handler = (InventoryCallbackHandler)this.manager.pendingRequests.get(index);
                if(handler != null) {
                    try {
                        if(this.manager.pendingRequests.size() > index) {
                            // Each slot is nulled before its handler runs, so it is skipped if
                            // visited again.
                            this.manager.pendingRequests.set(index, null);
                        }

                        // The branch follows failure.isSuccess(); an error goes to onError with
                        // the wrapped message.
                        if(failure.isSuccess()) {
                            handler.applyInventory(this.manager.mContext, (Inventory)null);
                        } else {
                            handler.onError(failure.getMessage());
                        }
                    } catch (Exception e) {
                        handler.onError("Internal error: " + e.getMessage());
                    }
                }
            }

            this.manager.pendingRequests.clear();
        } else if(!this.manager.helper.isDisposed()) {
            this.manager.helper.queryInventoryAsync(this.manager.inventoryListener);
        }

    }
}
