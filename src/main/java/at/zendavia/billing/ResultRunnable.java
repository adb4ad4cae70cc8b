/*
 * Runs on the UI thread once a conflict dialog is confirmed, clearing loading and refreshing via
 * onLicensesChanged.
 */
package at.zendavia.billing;

final class ResultRunnable implements Runnable {
    private ResultCallback callback;

    ResultRunnable(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.activity.setLoadingState(false);
        this.callback.activity.onLicensesChanged();
    }
}
