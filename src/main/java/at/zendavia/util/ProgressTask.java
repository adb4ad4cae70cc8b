package at.zendavia.util;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Basic asynchronous task, with progress dialog.
 */
public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	/**
	 * Task context.
	 */
	private final Context mContext;

    /**
     * Task progress dialog.
     */
    private ProgressDialog progressDialog;

    /**
	 * Creates a new asynchronous task, with specified context.
	 *
	 * @param context The task context.
	 */
    public ProgressTask (final Context context) {
        mContext = context;
    }

    /**
     * Creates the task progress dialog.
     */
    protected abstract ProgressDialog createProgressDialog ();

    /**
     * Dismisses currently running progress dialog.
     */
    private void dismissProgress () {
        // dismiss is called only for a dialog that is showing, so a second call after cancel or
        // completion does nothing.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

	/**
	 * Gets the task context.
	 *
	 * @return the task context.
	 */
	public final Context getContext () {
		return mContext;
	}

    @Override
    protected void onCancelled () {
        dismissProgress();
        super.onCancelled();
    }

    /**
     * The framework calls this overload on API 11 and later. super passes on to the no-argument
     * onCancelled, so a subclass's hook runs too.
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCancelled (final Result result) {
        dismissProgress();
        super.onCancelled(result);
    }

    @Override
    protected void onPostExecute (final Result result) {
        dismissProgress();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute () {
        // The dialog is created and shown on the UI thread before doInBackground starts. A null
        // dialog means no progress is shown.
        progressDialog = createProgressDialog();
        if (progressDialog != null)
            progressDialog.show();
        super.onPreExecute();
    }
}
