/*
 * Checks the two location providers: HighLevelLocationProvider accepts a new location only when it
 * lies at least the minimum distance from the last accepted one, and LowLevelLocationProvider,
 * when its current provider is disabled, moves its single registration to another provider and
 * stays connected.
 */
package at.zendavia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    /**
     * The longitude is fixed, so only latitude moves the point; 0.01 degrees of latitude is about
     * 1.1 km.
     */
    private static Location at(double latitude) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(16.37);
        return location;
    }

    @Test
    public void movesUnderTenKilometresAreDropped() {
        // The last argument is the minimum distance in metres; from 48.21, 48.28 is about 7.8 km
        // away and dropped, while 48.31 is about 11.1 km and taken, so distance is measured from
        // the last accepted location, not from 48.28.
        LocationProvider provider = new HighLevelLocationProvider(RuntimeEnvironment.getApplication(), null, 600000, 10000f);
        assertTrue(provider.updateLocation(at(48.21)));
        assertFalse(provider.updateLocation(at(48.28)));
        assertTrue(provider.updateLocation(at(48.31)));
        // A null location is rejected.
        assertFalse(provider.updateLocation(null));
    }

    @Test
    public void lowLevelProviderFollowsTheBestProvider() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager host = shadowOf(manager);
        LowLevelLocationProvider provider = new LowLevelLocationProvider(app, null, 600000, 10000f);
        assertTrue(provider.connect());
        // Finds which provider connect() registered this listener with.
        String first = manager.getAllProviders().stream()
                .filter(name -> host.getLocationUpdateListeners(name).contains(provider)).findFirst().get();

        // The provider is removed from the manager first, then the listener is told, as the
        // platform would do.
        host.removeProvider(first);
        provider.onProviderDisabled(first);
        assertTrue(provider.isConnected());
        // Exactly one registration remains, and it is not on the disabled provider.
        assertEquals(1, host.getLocationUpdateListeners().size());
        assertFalse(host.getLocationUpdateListeners(first).contains(provider));
    }
}
