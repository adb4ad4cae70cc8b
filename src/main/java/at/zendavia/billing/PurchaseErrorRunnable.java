package at.zendavia.billing;

final class PurchaseErrorRunnable implements Runnable {
    private PurchaseListener listener;
    private final int code;
    private final String errorMsg;

    PurchaseErrorRunnable(PurchaseListener listener, int code, final String errorMsg) {
        this.listener = listener;
        this.code = code;
        this.errorMsg = errorMsg;
    }

    @Override
    public final void run() {
        this.listener.activity.setLoadingState(false);
        if (code != 0) {
            switch (code) {
                case 1:
                    // no detailed information required here...
                    break;
                case 7:
                    // handled by `onLicensesChanged`, which provides
                    // the easiest entry point to fix item already owned issues!
                    break;
                default:
                    this.listener.activity.showError("Error", this.errorMsg);
            }
        }
        this.listener.activity.onLicensesChanged();
    }
}
