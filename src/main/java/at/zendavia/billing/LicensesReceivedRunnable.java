/*
 * Runs on the UI thread after a license query succeeds, ending the loading state before
 * onLicensesChanged.
 */
package at.zendavia.billing;

final class LicensesReceivedRunnable implements Runnable {
    private ActivityQueryListener listener;

    LicensesReceivedRunnable(ActivityQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.activity.setLoadingState(false);
        this.listener.activity.onLicensesChanged();
    }
}
