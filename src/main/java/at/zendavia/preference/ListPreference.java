package at.zendavia.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference
{

    public ListPreference(Context context)
    {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Update summary text
     * @param usePref value to show, or null to use the current value
     */
    public final void updateSummary(String usePref)
    {
        String selection = (usePref != null) ? usePref : getValue();

        // With no selection, the first entry value stands in. If that value is null or empty, the
        // summary is cleared instead.
        if (selection == null)
        {
            if ((getEntryValues() != null) && (getEntryValues().length > 0))
            {
                CharSequence value = getEntryValues()[0];

                if ((value == null) || (value.length() == 0))
                {
                    // Reset to no summary
                    setSummary(null);
                    return;
                }

                // Set first entry value (if) not valid as default value
                selection = value.toString();
            }
        }

        // Update summary with entry string value (if any)
        int index = findIndexOfValue(selection);
        // The summary shows the display entry, not the stored value. A value that is not among the
        // entry values leaves no summary.
        setSummary((index >= 0) ? getEntries()[index] : null);
    }

    @Override
    public void setKey(String key)
    {
        // Only a real key change moves the stored value. For the same key, super.setKey is not
        // called.
        if (PreferenceUtils.keyChanged(this, key))
        {
            // Save current value on the moved preference as the new one
            // to keep consistency
            String usePref = (String) PreferenceUtils.saveValue(this, key, PreferenceUtils.ValueType.String, getValue());

            // Update key in parent class
            super.setKey(key);

            // Update new key with old value
            if ((usePref != null) && !usePref.equals(getValue()))
            {
                setValue(usePref);
            }

            // Update summary with the old value anyway
            updateSummary(usePref);
        }
    }
}
