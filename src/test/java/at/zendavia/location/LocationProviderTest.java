package at.zendavia.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    private static Location at(double latitude) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(16.37);
        return location;
    }

    @Test
    public void movesUnderTenKilometresAreDropped() {
        LocationProvider provider = new HighLevelLocationProvider(RuntimeEnvironment.getApplication(), null, 600000, 10000f);
        assertTrue(provider.updateLocation(at(48.21)));
        assertFalse(provider.updateLocation(at(48.28)));
        assertTrue(provider.updateLocation(at(48.31)));
        assertFalse(provider.updateLocation(null));
    }
}
