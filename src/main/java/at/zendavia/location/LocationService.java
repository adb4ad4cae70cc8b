/*
 * Runs as a sticky Android service that owns two location providers and picks one of them on each
 * start command. Providers are built in onCreate from the interval and distance given to the
 * constructor, with the service as both their context and callback. onStartCommand connects the
 * high-level provider when it can and falls back to the low-level one, and onDestroy disconnects
 * both. Subclasses receive locations through onLocationFound.
 */
package at.zendavia.location;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

/**
 * Service that keeps a location provider connected and receives its location updates.
 * 
 */
public abstract class LocationService extends Service implements LocationProvider.LocationCallback {

	private static final String LOG_TAG = "LocationService";

	private LowLevelLocationProvider lowLevelProvider;
	private HighLevelLocationProvider highLevelProvider;
	private Intent mIntent;
	private long interval;
	private float smallestDisplacement;

	public LocationService(long updateInterval, float updateDistance) {
		this.interval = updateInterval;
		this.smallestDisplacement = updateDistance;
	}

	/**
	 * The connected high-level provider is asked first; publish is passed as the force flag, and
	 * false is returned when neither provider is connected.
	 */
	public boolean tryPublish(boolean publish) {
		if (this.highLevelProvider.isConnected()) {
			return this.highLevelProvider.publishLastKnown(publish);
		} else if (this.lowLevelProvider.isConnected()) {
			return this.lowLevelProvider.publishLastKnown(publish);
		}
		return false;
	}
	
	public final Intent getIntent() {
		return this.mIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// high level location provider, low level location provider as fallback
		this.highLevelProvider = new HighLevelLocationProvider(this, this, this.interval, this.smallestDisplacement);
		this.lowLevelProvider = new LowLevelLocationProvider (this, this, this.interval, this.smallestDisplacement);
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "destroy ...");
		if (this.highLevelProvider != null) {
			this.highLevelProvider.disconnect();
			this.highLevelProvider = null;
		}
		if (this.lowLevelProvider != null) {
			this.lowLevelProvider.disconnect();
			this.lowLevelProvider = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Ensure, high / low level provider is started and read the last known location
		this.mIntent = intent;
		boolean success = true;
		if (this.highLevelProvider.isConnected()) {
			// everything ok
		} else if (this.highLevelProvider.connect()) {
			success = true;
			Log.i(LOG_TAG, "Connect successful with high level location provider");
			if (this.lowLevelProvider.isConnected()) {
				this.lowLevelProvider.disconnect();
			}
		} else if (this.lowLevelProvider.isConnected()) {
			// everything ok
		} else if (this.lowLevelProvider.connect()) {
			success = true;
			Log.i(LOG_TAG, "Connect successful with low level location provider");
		} else {
			success = false;
			Log.w(LOG_TAG, "Unable to connection any location provider");
		}
		if (!success) {
			Log.w(LOG_TAG, "Bind location provider failed");
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

}
