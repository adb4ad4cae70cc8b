package at.zendavia.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

/**
 * Determines the current location of this device, or fallback to last known location
 */
public abstract class LocationProvider {

	private static final String LOG_TAG = "LocationProvider";
	
	private final Context mContext;

	final LocationCallback listener;

	private Location lastLocation = null;

	/**
	 * Either coarse or fine permission is enough. Returns false for a null context or package.
	 */
	public static boolean hasLocationPermission(Context context) {
		if (context != null) {
			String pkg = context.getPackageName();
			PackageManager packageManager = context.getPackageManager();
			if (pkg != null && packageManager != null) {
				boolean coarse = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pkg) == PackageManager.PERMISSION_GRANTED;
				boolean fine = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pkg) == PackageManager.PERMISSION_GRANTED;
				return (coarse || fine);
			}
		}
		return false;
	}

	public interface LocationCallback {

		void onLocationFound(Location location, String addressText);

	}

	public LocationProvider(Context context, LocationCallback listener) {
		this.mContext = context;
		this.listener = listener;
	}
	
	public final Context getContext() {
		return this.mContext;
	}
	
	public abstract float getSmallestDisplacement();

	public abstract Location getLastLocation();

	/**
	 * Each notification starts a reverse geocode. The listener receives the location with its
	 * locality only after that task completes.
	 */
	private void notifyListener(Location location) {
		String locationText = new StringBuilder(Double.toString(location.getLatitude())).append(",").append(Double.toString(location.getLongitude())).toString();
		if (this.listener != null) {
			Log.i(LOG_TAG, String.format("Notify new location %s", locationText));
			new ReverseGeocodeTask(this, this.mContext, location).execute(new Location[] { location });
		} else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, String.format("Unable to notify about new location (%s) -> there is no listener registred", locationText)); 
		}
	}

	/**
	 * With force, the location is sent directly and lastLocation stays unchanged. Without it, the
	 * location goes through the distance filter and becomes the new reference point. Any
	 * exception yields false.
	 */
	public final boolean publishLastKnown(boolean force) {
		try {
			Location lastLocation = this.getLastLocation();
			if (lastLocation != null) {
				if (!force) {
					return this.updateLocation(lastLocation);
				} else {
					// send last known location to listener
					this.notifyListener(lastLocation);
					return true;
				}
			}
		} catch(Exception e) {
			// ignore
		}
		return false;
	}

	/**
	 * The first location always passes. Later ones need at least the smallest displacement to the
	 * last accepted one; with 500 m, a 120 m move is dropped.
	 */
	protected final boolean updateLocation(Location location) {
		// check if this this location is valid, otherwise skip
		if (location == null) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Don't notify location update, new location is null"); 
			}
			return false;
		} else if (this.lastLocation != null) {
			float distance = this.lastLocation.distanceTo(location);
			if (distance < this.getSmallestDisplacement()) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, String.format("Don't notify location update, %sm to last location is to small", distance)); 
				}
				return false;
			}
		}
		
		// store last location and notify listener
		this.lastLocation = location;
		this.notifyListener(location);
		return true;
		
	}
	
}
