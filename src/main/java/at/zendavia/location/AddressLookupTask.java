package at.zendavia.location;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocodes a location in the background, then reports the address, or null, through
 * onAddressSelected.
 */
public abstract class AddressLookupTask extends AddressPickerTask {

	private static final String LOG_TAG = "GetAddressTask";

	// for process dialog
	private ProgressDialog progressDialog;
	
	public AddressLookupTask(Context context) {
		this(context, null);
	}

	private AddressLookupTask(Context context, String message) {
		super(context);
	}
	
	/**
	 * Only the first location is used. Returns the address text, an error message, or the
	 * no-address text.
	 */
	private String lookupAddress(Location ...locations) {
		// Reverse geocode the first location with the localized geocoder
		Location location = locations[0];
		// Cleared first so that any failure reports a null address.
		this.address = null;
		// Call the synchronous getFromLocation() method to get the address list 
		try {
			// Blocking lookup limited to one result, so it must only run off the UI thread.
			List<Address> addressList = getGeocoder().getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			// If the reverse geocode returned an address
			if (addressList != null && addressList.size() > 0) {
				// Use the first address
				this.address = addressList.get(0);
				return this.getAddressText();
			}
		} catch (IOException e1) {
			Log.e(LOG_TAG, "IO Exception in getFromLocation()");
			e1.printStackTrace();
			return "IO Exception trying to get address";
		} catch (IllegalArgumentException e2) {
			// Error message to post in the log
			String msg = String.format("Illegal arguments (%s, %s) passed to address service", Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
			Log.e(LOG_TAG, msg);
			e2.printStackTrace();
			return msg;
		}
		// If no address is found, return an error message
		return this.getAddressText();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return lookupAddress((Location[])params);
	}
	
	@Override
	protected final ProgressDialog createProgressDialog() {
		return this.progressDialog;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute((String)result);
		// Reports the address field rather than the result string, so errors arrive as null.
		this.onAddressSelected(this.getAddress());
	}

}
