package at.zendavia.preference;

import android.preference.Preference;

/**
 * Shows the new value as the summary; a ListPreference shows its entry label instead. Null shows
 * as empty. Returning true lets every change be saved.
 */
final class ValueSummaryListener implements Preference.OnPreferenceChangeListener
{
    @Override
    public final boolean onPreferenceChange(Preference p, Object o)
    {
        // Serialize value
        String value = (o != null) ? o.toString() : "";

        if (p instanceof ListPreference)
        {
            ((ListPreference) p).updateSummary(value);
        }
        else
        {
            // Update summary with current value
            p.setSummary(value);
        }

        // Return always true
        return true;
    }
}
