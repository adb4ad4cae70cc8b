/*
 * Finishes an address search started from the widget settings: it clears the stored time zone and
 * coordinates, saves new coordinates when the found address has them, and then starts a
 * TimezoneLookupTask that stores the zone and reports the outcome. When no address or no position
 * is found, the result goes straight to the settings activity through showLocationResult, so the
 * activity hears the outcome either here or from the time zone task.
 */
package at.zendavia.solar.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import at.zendavia.location.AddressSearchTask;
import at.zendavia.solar.R;

final class LocationLookupTask extends AddressSearchTask
{
	/**
	 * Package-visible so that TimezoneLookupTask can report through the same settings activity.
	 */
	final WidgetSettingsActivity settingsActivity;
	private final SharedPreferences preferences;
	private final String addressKey;
	private final String latitudeKey;
	private final String longitudeKey;
	private final String timezoneKey;
	
	LocationLookupTask(WidgetSettingsActivity settingsActivity, Context context, String progressTitle,
						SharedPreferences prefs, String timezoneKey, String latitudeKey, String longitudeKey, String addressKey)
	{
		super(context, progressTitle);
		this.settingsActivity = settingsActivity;
		preferences = prefs;
		this.timezoneKey = timezoneKey;
		this.latitudeKey = latitudeKey;
		this.longitudeKey = longitudeKey;
		this.addressKey = addressKey;
	}
	
	@Override
	public final void onAddressSelected(Address address)
	{
		// The old coordinates and zone are removed on every path, so a failed search never leaves
		// values from an earlier location in place.
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(timezoneKey);
		editor.remove(latitudeKey);
		editor.remove(longitudeKey);
		
		// No address was found, so the search is reported as not resolved.
		if (address == null)
		{
			editor.commit();
			settingsActivity.showLocationResult(addressKey, false, false);
		}
		else if (!address.hasLatitude() || !address.hasLongitude())
		{
			// The address was found but has no position, so it is reported as resolved without
			// coordinates.
			editor.commit();
			settingsActivity.showLocationResult(addressKey, true, false);
		}
		else
		{
			double latitude = address.getLatitude();
			double longitude = address.getLongitude();
			
			// Stored as strings under the indexed keys that WidgetConfig reads back as doubles.
			editor.putString(latitudeKey, Double.toString(latitude));
			editor.putString(longitudeKey, Double.toString(longitude));
			editor.commit();
			
			// Seconds since the epoch, passed to the zone lookup as its reference time.
			final long timeStamp = System.currentTimeMillis() / 1000;
			
			// The success report is left to the time zone task, which calls showLocationResult
			// whether or not a zone id comes back.
			TimezoneLookupTask task = new TimezoneLookupTask(this, getContext(), settingsActivity.getString(R.string.location_load_timezone),
															preferences, timezoneKey, addressKey);
			task.requestTimeZone(latitude, longitude, false, timeStamp, getAddressText());
		}
	}
}
