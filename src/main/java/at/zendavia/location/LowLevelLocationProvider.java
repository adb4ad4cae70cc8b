/*
 * Feeds coarse, low-power location updates from the platform LocationManager into the
 * LocationProvider base class. connect picks the best provider for the fixed criteria and
 * subscribes this object as listener, or keeps a running subscription when the provider has not
 * changed. currentProvider is the single piece of connection state: non-null means updates are
 * registered with it. Every provider enable, disable or status event calls connect again, so the
 * choice is re-evaluated while connected.
 */
package at.zendavia.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public final class LowLevelLocationProvider extends LocationProvider implements LocationListener
{
   private static final String TAG = "LowLevelLocationP";

   /**
    * Minimum distance in metres between updates, passed to requestLocationUpdates and reported by
    * getSmallestDisplacement.
    */
   private final float minDistance;
   /**
    * Minimum time in milliseconds between updates, as requestLocationUpdates expects.
    */
   private final long minTime;

   /**
    * Built once in the constructor; every connect asks for the best provider against these same
    * criteria.
    */
   private final Criteria criteria;
   private LocationManager locationManager;
   private String currentProvider;

    public LowLevelLocationProvider(Context context, LocationCallback callback, long minInterval, float minDistance)
    {
        super(context, callback);

        this.minTime = minInterval;
        this.minDistance = minDistance;

        this.criteria = new Criteria();
        this.criteria.setPowerRequirement(Criteria.POWER_LOW);
        this.criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        this.criteria.setSpeedRequired(false);
        this.criteria.setAltitudeRequired(false);
    }

    @Override
    public float getSmallestDisplacement()
    {
        return this.minDistance;
    }

    /**
     * Returns true when updates are running afterwards, whether newly requested or already active
     * for the same provider.
     */
    public boolean connect()
    {
        boolean connected = false;

        // Without location permission nothing is requested and any existing subscription is left
        // untouched.
        if (!hasLocationPermission(getContext()))
            return false;

        // Manager must be valid to get best provider from
        if (this.locationManager == null)
            this.locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);

        if (this.locationManager == null)
            return false;

        // Get best matching provider for searched criteria, enabled or not
        String bestProvider = this.locationManager.getBestProvider(this.criteria, false);

        if (bestProvider == null)
        {
            // No provider matches at all, so any running subscription is dropped and false is
            // returned.
            disconnect();
        }
        else
        // Same provider as the one currently used?
        if (bestProvider.equals(this.currentProvider))
        {
            // Provider already been used, location updates are still running
            connected = true;
        }
        else
        {
            // Remove updates from current location provider
            removeUpdates();

            // Set before requesting so that removeUpdates in the catch below can clear it again,
            // leaving isConnected false on failure.
            this.currentProvider = bestProvider;

            try
            {
                if (Log.isLoggable(TAG, Log.DEBUG))
                {
                    Log.d(TAG, String.format("Request location updates via '%s' location provider", this.currentProvider));
                }

                // Request any location updates for searched criteria
                this.locationManager.requestLocationUpdates(bestProvider, this.minTime, this.minDistance, this);
                connected = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                removeUpdates();
            }

            if (connected)
            {
                // Only reached after a new subscription succeeded; an unchanged provider does not
                // publish again.
                publishLastKnown(true);
            }
        }

        return connected;
    }

    /**
     * Does nothing when no provider is current. Afterwards currentProvider is always null, even if
     * removal threw. The manager is kept for the next request.
     */
    private void removeUpdates()
    {
        // Still connected?
        if (this.currentProvider != null)
        {
            try
            {
                // Stop location updates, catch any
                // exception here
                this.locationManager.removeUpdates(this);
            }
            catch(Exception ignore) {}

            this.currentProvider = null;
        }
    }

    /**
     * Safe to call repeatedly; the manager reference is kept for a later connect.
     */
    public void disconnect()
    {
        Log.i(TAG, "disconnect");
        removeUpdates();
    }

    public boolean isConnected()
    {
        return (this.currentProvider != null);
    }

    /**
     * Returns null while disconnected; otherwise the provider's cached fix, which may also be
     * null.
     */
    @Override
    public Location getLastLocation()
    {
        Location location = null;

        if (isConnected())
        {
            location = this.locationManager.getLastKnownLocation(this.currentProvider);
        }

        return location;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Each fix from the subscribed provider goes straight to the base class.
        updateLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Log.d(TAG, String.format("On provider '%s' disabled", provider));
        // Because getBestProvider is asked for disabled providers too, the same provider may be
        // chosen again and the subscription kept.
        connect();
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Log.d(TAG, String.format("On provider '%s' enabled", provider));
        connect();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        Log.d(TAG, String.format("On provider '%s' status changed (status: %s)", provider, status));
        connect();
    }
}
