package at.zendavia.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Location updates from Play Services at low-power priority.
 */
public final class HighLevelLocationProvider extends LocationProvider implements
                GooglePlayServicesClient.ConnectionCallbacks,
                GooglePlayServicesClient.OnConnectionFailedListener,
        		LocationListener {
	
	private boolean available = false;

	private LocationClient locationClient;

	private boolean connecting;

	private final LocationRequest locationRequest;

	/**
	 * The request is built once here. Its interval and smallest displacement apply to every later
	 * connection.
	 */
	public HighLevelLocationProvider(Context context, LocationCallback listener, long updateInterval, float updateDistance) {
		super(context, listener);
		this.locationRequest = LocationRequest.create();
		this.locationRequest.setInterval(updateInterval);
		this.locationRequest.setSmallestDisplacement(updateDistance);
		this.locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
	}

	private void ensureClient() {
		if (this.locationClient == null) {
			this.locationClient = new LocationClient(this.getContext(), this, this);
		}
	}

	public final boolean connect() {
		// Check if Google Play Services are available on this device
		int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getContext());
		// Re-evaluated on every call. Both a location permission and available Play Services are
		// required.
		this.available = (hasLocationPermission(this.getContext()) && (availability == ConnectionResult.SUCCESS));
		if (this.available) {
			this.ensureClient();
			// Connect the client if it is not connected or if it is not already connecting
			if (!this.locationClient.isConnecting() && !this.connecting) {
				Log.i("HighLevelLocationP", "start");
				this.connecting = true;
				this.locationClient.connect();
			}
		}
		// Returns availability, not a finished connection. The result arrives later in onConnected
		// or onConnectionFailed.
		return this.available;
	}

	public final void disconnect() {
		// Turn off the request flag
		this.connecting = false;
		// In the case that the client is available and created
		if (this.available && this.locationClient != null) {
			// Destroy the current location client
			Log.i("HighLevelLocationP", "stop");
			this.locationClient.removeLocationUpdates(this);
			// Dropping the client makes the next connect build a new one.
			this.locationClient = null;
		}
	}
	
	@Override
	public final float getSmallestDisplacement() {
      return this.locationRequest.getSmallestDisplacement();
	}

	public final boolean isConnected() {
		// A pending connection already counts as connected.
		return this.locationClient != null && (this.connecting || this.locationClient.isConnected());
	}
	
	@Override
	public final Location getLastLocation() {
		// This can run while the connection is still pending. publishLastKnown catches any
		// exception it throws.
		return this.isConnected() ? this.locationClient.getLastLocation() : null; 
	}

	/*
	 * Called by Location Services when the request to connect the client were successfully
	 */
	@Override
	public final void onConnected(Bundle connectionHint) {
		this.ensureClient();
		// When we're connected start location updates
		this.locationClient.requestLocationUpdates(this.locationRequest, this);
		// and send initial update
		this.publishLastKnown(true);
	}

	/*
	 * Called by Location Services if the connection to the location client cannot be established.
	 */
	@Override
	public final void onConnectionFailed(ConnectionResult result) {
		// With the flag cleared and the client not connected, isConnected is false.
		// LocationService can then fall back to the low-level provider.
		this.connecting = false;
		Log.i("HighLevelLocationP", "onConnectionFailed " + result);
	}

	@Override
	public final void onDisconnected() {
		Log.i("HighLevelLocationP", "onDisconnected");
		// Disconnecting the client invalidates it.
		this.disconnect();
	}

	@Override
	public final void onLocationChanged(Location location) {
		this.updateLocation(location);
	}

}
