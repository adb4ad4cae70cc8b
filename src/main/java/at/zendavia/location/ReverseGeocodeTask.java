/*
 * Reverse-geocodes one location for a provider and passes that location to the provider's
 * listener, with the found address's locality or null when none was found. A failed or empty
 * lookup still reports the location, with a null name.
 */
package at.zendavia.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;

final class ReverseGeocodeTask extends AddressLookupTask {
	
	private LocationProvider provider;
	private final Location location;

	ReverseGeocodeTask(LocationProvider provider, Context context, Location location) {
		super(context);
		this.provider = provider;
		this.location = location;
	}
	
	@Override
	public final void onAddressSelected(Address address) {

		String addressText = null;

		// get address string if available
		if (address != null) {
			addressText = address.getLocality();
		}

		// notify the listener
		this.provider.listener.onLocationFound(this.location, addressText);
		
	}

}
