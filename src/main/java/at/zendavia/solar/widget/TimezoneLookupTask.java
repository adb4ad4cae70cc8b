/*
 * Second step of the location search. It receives the zone id for coordinates that
 * LocationLookupTask has already stored, saves that id under the widget's zone key, and reports to
 * the settings activity through the location task. Both reports mark the address as found, and the
 * last flag says whether a zone id came back.
 */
package at.zendavia.solar.widget;

import android.content.Context;
import android.content.SharedPreferences;

import at.zendavia.location.TimeZoneTask;

final class TimezoneLookupTask extends TimeZoneTask
{
	private final SharedPreferences preferences;
	/**
	 * Used only to reach the settings activity that started the search.
	 */
	private LocationLookupTask locationTask;
	private final String timezoneKey;
	private final String addressKey;
	
	TimezoneLookupTask(LocationLookupTask locationTask, Context context, String title, SharedPreferences preferences,
						String timezoneKey, String addressKey)
	{
		super(context, title);
		this.locationTask = locationTask;
		this.preferences = preferences;
		this.timezoneKey = timezoneKey;
		this.addressKey = addressKey;
	}
	
	@Override
	public final void onTimeZoneResolved(String timeZoneId)
	{
		// A null id leaves the zone key empty, because LocationLookupTask removed it before this
		// task started.
		if (timeZoneId != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(timezoneKey, timeZoneId);
			editor.commit();
			
			locationTask.settingsActivity.showLocationResult(addressKey, true, true);
		}
		else locationTask.settingsActivity.showLocationResult(addressKey, true, false);
	}
}
