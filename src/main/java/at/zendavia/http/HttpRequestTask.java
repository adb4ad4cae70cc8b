/*
 * Runs one HTTP GET or POST request in the background and hands the response to a subclass. fetch
 * records the method and form parameters, then starts the task. doInBackground calls request,
 * which builds the call with Apache HttpClient, stores any failure in error and returns the
 * response or null. onPostExecute clears the stored method and parameters, calls onResponse and
 * logs the error.
 */
package at.zendavia.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import at.zendavia.billing.BillingManager;
import at.zendavia.util.ProgressTask;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpRequestTask extends ProgressTask {

	private static final String LOG_TAG = "HttpRequestTask";

	public enum Method {
		GET, POST
	};

	private Method method;
	private List<? extends NameValuePair> params;
	/**
	 * Holds the failure of the last request or null; it is set before onResponse runs, so
	 * subclasses can check it there.
	 */
	protected Exception error;

	// for profiling
	private long duration;

	// for process dialog
	private ProgressDialog progressDialog;

	public HttpRequestTask(Context context) {
		this(context, null);
	}

	private HttpRequestTask(Context context, String message) {
		super(context);
	}

	public final HttpRequestTask fetch(String url, Method method, List<? extends NameValuePair> params) {
		this.method = method;
		this.params = params;
		return (HttpRequestTask) this.execute(new String[] { url });
	}

	/**
	 * On any exception the response becomes null and error keeps the exception, so the caller gets
	 * null plus a reason instead of a throw.
	 */
	private HttpResponse request(String ...url) {
		// Download from server
		final long startTime = System.currentTimeMillis();

		// do validations for passed url parameter
		String urlString = BillingManager.firstNonEmpty(true, true, url);
		if (urlString == null) { // exit
			error = new NullPointerException("The requested URL is null");
			return null;
		}

		// Do HTTP request
		HttpResponse response = null;
		try {
			// Cleared here so an error from an earlier run does not linger once a new request
			// starts.
			error = null;
			DefaultHttpClient client = new DefaultHttpClient();
			switch (method) {
			case POST:
				final HttpPost httpPost = new HttpPost(urlString);
				if (params != null) {
					httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				}
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "POST " + urlString);
				}
				response = client.execute(httpPost);
				if (response == null) {
					error = new NullPointerException("[POST] The server response is null");
				}
				break;

			// Any method other than POST is sent as GET, with the parameters form-encoded into the
			// query, e.g. base URL u with a=1 and b=x y becomes u?a=1&b=x+y.
			default:
				if (params != null) {
					String query = URLEncodedUtils.format(params, "utf-8");
					urlString = urlString + "?" + query;
				}
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "GET " + urlString);
				}
				final HttpGet request = new HttpGet(urlString);
				response = client.execute(request);
				if (response == null) {
					error = new NullPointerException("[GET] The server response is null");
				}
				break;
			}
		} catch (Exception e) {
			error = e;
			response = null;
		} finally {
			// Measured in finally so the time also covers failed requests.
			duration = System.currentTimeMillis() - startTime;
		}
		return response;
	}

	public abstract void onResponse(HttpResponse response);

	@Override
	protected Object doInBackground(Object... params) {
		return request((String[])params);
	}

	@Override
	protected ProgressDialog createProgressDialog() {
		return this.progressDialog;
	}

	@Override
	protected void onPostExecute(Object result) {
		HttpResponse response = (HttpResponse) result;
		super.onPostExecute(response);
		// Cleared after each run, so a later fetch must supply its own method and parameters.
		this.method = null;
		this.params = null;
		onResponse(response);
		if (error != null) {
			Log.w(LOG_TAG, error.toString());
		}
	}

}
