/*
 * Listener on the phone-location preference that copies its new value onto the phone-timezone
 * checkbox and then refreshes that checkbox's summary.
 */
package at.zendavia.solar.widget;

import android.preference.Preference;

final class PhoneTimezoneChangeListener implements Preference.OnPreferenceChangeListener
{
	private WidgetSettingsActivity settingsActivity;
	
	PhoneTimezoneChangeListener(WidgetSettingsActivity owner) { settingsActivity = owner; }
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		boolean value = (Boolean) newValue;
		// The checkbox is only set when its state differs from the new value.
		if (value != settingsActivity.phoneTimezoneCheckbox.isChecked()) settingsActivity.phoneTimezoneCheckbox.setChecked(value);
		
		settingsActivity.updateSummary();
		// Returning true lets the preference store the new value.
		return true;
	}
}
