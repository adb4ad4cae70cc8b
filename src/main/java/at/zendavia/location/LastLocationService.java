/*
 * Extends the location service so that each found location is written to shared preferences as
 * latitude, longitude and place name. Subclasses learn of each successful write through
 * onLocationStored. A name ending in '*' marks a name kept from an earlier location after a fix
 * came without one, and such a name counts as no stored location. LastLocationStore reads the same
 * keys back.
 */
package at.zendavia.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import at.zendavia.preference.PreferenceUtils;
import at.zendavia.preference.PreferenceUtils.ValueType;

/**
 * Stores the last location into the local preferences on the device.
 * 
 */
public abstract class LastLocationService extends LocationService {

	
	private static final String LOG_TAG = "LastLocationService";

	public static final class LastLocationStore {
		
		
		private final Context context;

		public LastLocationStore(Context context) {
			this.context = context;
		}
		
		public final Double getLatitude() {
			return (Double) PreferenceUtils.getTypedValue(this.context, "last_location_latitude", ValueType.DOUBLE, null);
		}
		
		public final Double getLongitude() {
			return (Double) PreferenceUtils.getTypedValue(this.context, "last_location_longitude", ValueType.DOUBLE, null);
		}

		public final String getLastLocationName() {
			return (String) PreferenceUtils.getTypedValue(this.context, "last_location_name", ValueType.String, null);
		}
	}

	public LastLocationService(long updateInterval, float updateDistance) {
		super(updateInterval, updateDistance);
	}

	/**
	 * True only for a stored name without a trailing '*'; with a null argument the preferences are
	 * fetched here.
	 */
	private boolean hasStoredLocation(SharedPreferences pref) {
		if (pref == null)
			pref = PreferenceUtils.getPreferences(this);
		if (pref != null) {
			String location = pref.getString("last_location_name", null);
			if (location != null && !location.endsWith("*")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean tryPublish(boolean publish) {
		// Without a confirmed name, the last known location is not forced out but goes through the
		// provider's distance filter.
		if (!this.hasStoredLocation(null))
			publish = false;
		return super.tryPublish(publish);
	}

	@Override
	public final void onLocationFound(Location location, String locationName) {
		boolean success = false;
		Log.i(LOG_TAG, "On Location changed, last location name: " + locationName); 
		
		if (location != null) {
			SharedPreferences pref = PreferenceUtils.getPreferences(this);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				// Store the last location in a shared preferences
				editor.putString("last_location_latitude", Double.toString(location.getLatitude()));
				editor.putString("last_location_longitude", Double.toString(location.getLongitude()));
				// without a new name, mark the stored name with '*'
				if (locationName != null) {
					editor.putString("last_location_name", locationName);
				} else if (this.hasStoredLocation(pref)) {
					// For example, stored Wien plus a fix without a name stores Wien*. A further
					// nameless fix leaves Wien* as is, because a starred name no longer counts as
					// stored.
					editor.putString("last_location_name", pref.getString("last_location_name", " ").concat("*"));
				}
				// commit writes synchronously and reports success; a null location or missing
				// preferences also end in the warning below.
				success = editor.commit();
			}
		}
		// notify about the stored location
		if (success) {
			onLocationStored();
		} else {
			Log.w(LOG_TAG, "Store location failed");
		}
	}

	/**
	 * Will be called after location was written to preferences.
	 */
	public abstract void onLocationStored();
}
