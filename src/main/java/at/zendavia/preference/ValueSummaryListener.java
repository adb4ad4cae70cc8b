/*
 * Change listener that mirrors a preference's new value into its summary and always accepts the
 * change. A ListPreference gets its summary through updateSummary, so the entry label is shown;
 * any other preference shows the value text, with an empty string for null.
 */
package at.zendavia.preference;

import android.preference.Preference;

final class ValueSummaryListener implements Preference.OnPreferenceChangeListener
{
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Serialize value
        String value = (newValue != null) ? newValue.toString() : "";

        // Returning true below lets the preference store the new value.
        if (preference instanceof ListPreference)
        {
            ((ListPreference) preference).updateSummary(value);
        }
        else
        {
            // Update summary with current value
            preference.setSummary(value);
        }

        // Return always true
        return true;
    }
}
