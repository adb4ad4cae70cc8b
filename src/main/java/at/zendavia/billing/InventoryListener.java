/*
 * Receives the helper's inventory result and delivers it to every request queued in the manager,
 * then empties the queue. A failed query or missing inventory is turned into one error result for
 * all queued requests; a successful one has each handler apply the inventory with the manager's
 * application context.
 */
package at.zendavia.billing;

import at.zendavia.billing.util.IabHelper;
import at.zendavia.billing.util.IabResult;
import at.zendavia.billing.util.Inventory;

final class InventoryListener implements IabHelper.QueryInventoryFinishedListener {
    private BillingManager manager;

    InventoryListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onInventoryFinished(IabResult result, Inventory inventory) {
        IabResult failure;
        // The failure pass already empties the queue, so the second pass below only reaches
        // handlers when the query succeeded.
        if(result.isFailure() || inventory == null) {
            failure = new IabResult(result, "Failed to query inventory");
            this.applyAndClear(failure, (Inventory)null);
            result = failure;
        }

        // A disposed helper delivers nothing, and the requests stay queued.
        if(!this.manager.helper.isDisposed()) {
            this.applyAndClear(result, inventory);
        }

    }

    /**
     * The loop re-reads the list size on each pass, so requests added by a handler while it runs
     * are visited too before the final clear.
     */
    private void applyAndClear(IabResult result, Inventory inventory) {
        for(int index = 0; index < this.manager.pendingRequests.size(); ++index) {
            InventoryCallbackHandler handler = (InventoryCallbackHandler)this.manager.pendingRequests.get(index);
            if(handler != null) {
                try {
                    if(this.manager.pendingRequests.size() > index) {
                        // The slot is nulled before its handler runs, so a nulled slot is skipped
                        // if it is visited again.
                        this.manager.pendingRequests.set(index, null);
                    }

                    if(result.isSuccess()) {
                        handler.applyInventory(this.manager.mContext, inventory);
                    } else {
                        handler.onError(result.getMessage());
                    }
                } catch (Exception e) {
                    // An exception from a handler becomes that handler's error, and the loop moves
                    // on to the next one.
                    handler.onError("Internal error: " + e.getMessage());
                }
            }
        }

        this.manager.pendingRequests.clear();
    }
}
