/*
 * Check box preference that can invert how it follows the preference it depends on. It also keeps
 * its stored value when its key is renamed. After setDependencyAndNotify with a key, it is enabled
 * exactly when the dependency would normally disable it, and each dependency change also refreshes
 * its view. setKey moves the stored boolean to the new key through PreferenceUtils before
 * switching keys.
 */
package at.zendavia.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference
{
    /**
     * Once set by setDependencyAndNotify it stays true, and every dependency change then calls
     * notifyChanged.
     */
    private boolean notifyOnDependencyChange;
    private boolean hasDependency;

    public CheckBoxPreference(Context context)
    {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public final void setDependencyAndNotify(String key, boolean notifyChanged)
    {
        // A null key turns the inversion off again while notification stays on.
        this.hasDependency = (key != null);
        this.notifyOnDependencyChange = true;

        super.setDependency(key);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent)
    {
        // With a dependency set the flag is inverted: disableDependent true gives disabled false,
        // so this box is enabled when its dependency says to disable dependants.
        boolean disabled = (((getDependency() != null) && this.hasDependency) ? !disableDependent : disableDependent);

        super.onDependencyChanged(dependency, disabled);

        if (this.notifyOnDependencyChange)
        {
            notifyChanged();
        }
    }

    @Override
    public void setKey(String key)
    {
        // Only an actual key change moves the value; the same key, or null to null, does nothing.
        if (PreferenceUtils.keyChanged(this, key))
        {
            // Save current value on the moved preference as the new one
            // to keep consistency
            Boolean value = (Boolean) PreferenceUtils.saveValue(this, key, PreferenceUtils.ValueType.BOOLEAN, isChecked());

            super.setKey(key);

            // Update new key value
            if ((value != null) && (value.booleanValue() != isChecked()))
            {
                // Applied only when it differs from the current state, so an unchanged value
                // causes no extra write.
                setChecked(value.booleanValue());
            }
        }
    }
}
