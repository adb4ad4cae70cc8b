/*
 * Runs on the UI thread after a failed license query: it shows the error titled "Error", ends
 * loading, then lets the activity refresh via onLicensesChanged.
 */
package at.zendavia.billing;

final class QueryErrorRunnable implements Runnable {
    private ActivityQueryListener listener;
    private final String error;

    QueryErrorRunnable(ActivityQueryListener listener, String error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public final void run() {
        this.listener.activity.showError("Error", this.error);
        this.listener.activity.setLoadingState(false);
        this.listener.activity.onLicensesChanged();
    }
}
