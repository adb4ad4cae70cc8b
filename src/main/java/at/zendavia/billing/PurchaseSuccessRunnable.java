/*
 * Runs on the UI thread after a successful purchase, ending loading, then signalling that licenses
 * may have changed.
 */
package at.zendavia.billing;

final class PurchaseSuccessRunnable implements Runnable {
    private PurchaseListener listener;

    PurchaseSuccessRunnable(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.activity.setLoadingState(false);
        this.listener.activity.onLicensesChanged();
    }
}
