/*
 * Text preference that can invert how it follows its dependency and that carries its stored text
 * over when its key is renamed. setDependencyKey switches the inversion on for a non-null key, and
 * setKey moves the value through PreferenceUtils and then shows it as the summary.
 */
package at.zendavia.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class EditTextPreference extends android.preference.EditTextPreference
{
    /**
     * True only after setDependencyKey was given a non-null key.
     */
    private boolean hasDependency = false;

    public EditTextPreference(Context context)
    {
        super(context);
    }

    public EditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public final void setDependencyKey(String key)
    {
        this.hasDependency = (key != null);
        
        super.setDependency(key);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent)
    {
        // With a dependency set, disableDependent true gives disabled false and the other way
        // round.
        boolean disabled = (((getDependency() != null) && this.hasDependency) ? !disableDependent : disableDependent);
        
        super.onDependencyChanged(dependency, disabled);
    }

    @Override
    public void setKey(String key)
    {
        if (PreferenceUtils.keyChanged(this, key))
        {
            // Save current value on the moved preference as the new one
            // to keep consistency
            String  value =  (String) PreferenceUtils.saveValue(this, key, PreferenceUtils.ValueType.String, getText());

            // The value is already stored under the new key before the base class switches to it.
            super.setKey(key);

            // Update new key with old value
            if ((value != null) && !value.equals(getText()))
            {
                setText(value);
            }

            // The moved text becomes the summary; a null value clears the summary.
            setSummary(value);
        }
    }
}
