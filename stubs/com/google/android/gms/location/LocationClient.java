/*
 * Stand-in for Google Play Services' location client, handing on to the host's LocationManager.
 * Updates come from the network provider, the one that serves the low-power requests the app
 * makes. connect() reports onConnected on the main thread, as the real client does.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private boolean connecting;
    private boolean connected;

    /**
     * The failure listener is dropped, so unlike the Play Services client this one never reports
     * onConnectionFailed.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            connected = true;
            callbacks.onConnected(new Bundle());
        });
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The newest location any host provider knows, or null. */
    public Location getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }
        return last;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener hostListener = listener::onLocationChanged;
        listeners.put(listener, hostListener);
        // The request's priority is not read here; only its interval and smallest displacement
        // reach LocationManager.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), hostListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener hostListener = listeners.remove(listener);
        if (hostListener != null)
            locationManager.removeUpdates(hostListener);
    }
}
