/*
 * Static helpers around the application's default shared preferences: reading values in a chosen
 * type, and moving a preference's value when its key changes. It also handles index-prefixed keys
 * of the form "#<index>_<key>". saveValue reads through readTypedValue and writes back in the same
 * storage type, so the two switches must agree: booleans and floats are stored natively, while
 * ints and doubles are stored as strings and parsed on reading. Both switches dispatch on the
 * numbers from getTypeCodes.
 */
package at.zendavia.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;

public final class PreferenceUtils
{
    // Value type enumeration
    public enum ValueType {BOOLEAN, INT, FLOAT, DOUBLE, String}

    /**
     * One shared ValueSummaryListener handed to every preference passed to bindChangeListener.
     */
    private static Preference.OnPreferenceChangeListener changeListener = new ValueSummaryListener();
    /**
     * Lazily filled by getTypeCodes; null until first needed.
     */
    private static int[] typeCodes;

    /**
     * Always the default store of the application context, whatever context is passed.
     */
    public static SharedPreferences getPreferences(Context context)
    {
        return (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
    }

    public static int clearPreferences(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        Map<String, ?> preferences = sharedPreferences.getAll();

        // Counted before clearing, so the result is the number of entries removed; an empty store
        // is not written.
        int cleared = preferences.size();

        if (cleared > 0)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.clear();
            editor.commit();
        }

        return (cleared);
    }

    /**
     * For example index 2 turns key "color" into "#2_color"; a key already starting with "#" is
     * kept. A null preference is returned as null. For the preference subclasses in this package,
     * setKey also moves the stored value to the new key.
     */
    public static Preference setPreferenceIndex(Preference preference, int index)
    {
        String indexText = String.valueOf(index);

        if (preference != null)
        {
            preference.setKey(encodeKey(preference.getKey(), indexText));
        }

        return (preference);
    }

    /**
     * Returns the stored boolean; a value kept as text such as "true" is parsed instead; a missing
     * key or unreadable value yields defaultValue.
     */
    private static Boolean readBoolean(SharedPreferences sharedPreferences, String key, Boolean defaultValue)
    {
        try
        {
            // Throws ClassCastException when the key holds a non-boolean, which leads to the text
            // fallback below.
            defaultValue = sharedPreferences.getBoolean(key, defaultValue);
        }
        catch(ClassCastException cce)
        {
            // Try to parse boolean from string value
            try
            {
                // Parsing gives false for any text other than "true" in any letter case.
                String strValue = readString(sharedPreferences, key, null);

                if (strValue != null)
                {
                    defaultValue = Boolean.parseBoolean(strValue);
                }
            }
            catch (Exception e) { }
        }

        return (defaultValue);
    }

    /**
     * Doubles are kept as strings, so the value is parsed from text; a missing, empty or
     * non-numeric value keeps defaultValue.
     */
    private static Double readDouble(SharedPreferences sharedPreferences, String key, Double defaultValue)
    {
        try
        {
            // Try to parse double from string value
            String strValue = readString(sharedPreferences, key, null);

            if (strValue != null)
            {
                defaultValue = Double.parseDouble(strValue);
            }
        }
        catch (Exception e) { }

        return (defaultValue);
    }

    /**
     * Ints are kept as strings; "42" gives 42, while a missing, empty or unparsable value keeps
     * defaultValue.
     */
    private static Integer readInteger(SharedPreferences sharedPreferences, String key, Integer defaultValue)
    {
        try
        {
            // Try to parse integer from string value
            String strValue = readString(sharedPreferences, key, null);

            if (strValue != null)
            {
                defaultValue = Integer.parseInt(strValue);
            }
        }
        catch (Exception e) { }

        return (defaultValue);
    }

    /**
     * Public entry for reading from the default store of the application context.
     */
    public static Object getTypedValue(Context context, String key, final ValueType type, final Object defaultValue)
    {
        return (readTypedValue(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()), key, type, defaultValue));
    }

    /**
     * Any failure, including a default of the wrong class, leaves the result at defaultValue; only
     * a type without a code gives null.
     */
    private static Object readTypedValue(SharedPreferences sharedPreferences, String key, final ValueType type, final Object defaultValue)
    {
        Object value = defaultValue;

        try
        {
            switch (getTypeCodes()[type.ordinal()])
            {
                case 1:
                    value = readBoolean(sharedPreferences, key, (Boolean) defaultValue);
                    break;

                case 2:
                    value = readInteger(sharedPreferences, key, (Integer) defaultValue);
                    break;

                case 3:
                    // 32-bit floating point is read as a Float, as saveValue stores it
                    value = sharedPreferences.getFloat(key, (Float) defaultValue);
                    break;

                case 4:
                    value = readDouble(sharedPreferences, key, (Double) defaultValue);
                    break;

                case 5:
                    value = readString(sharedPreferences, key, (String)  defaultValue);
                    break;

                default:
                    // Reached only for a type code of 0, that is a type with no entry in the code
                    // table.
                    value = null;
                    break;
            }
        }
        catch(Exception ignore) { }


        return (value);
    }

    /**
     * Reads from the store the preference itself is attached to, which may differ from the default
     * store.
     */
    private static Object readPreferenceValue(Preference preference, String key, final ValueType type, final Object defaultValue)
    {
        // Preference shared preferences
        return (readTypedValue(preference.getSharedPreferences(), key, type, defaultValue));
    }

    /**
     * Returns useDefaultValue for a null store, a missing key or a stored empty string, so "" is
     * never returned. A key holding a non-string value makes getString throw.
     */
    private static String readString(SharedPreferences sharedPreferences, String key, String useDefaultValue)
    {
        // Try to read value from shared preference store
        if ((sharedPreferences != null) && (sharedPreferences.contains(key)))
        {
            // First read only tests for a non-empty value; the second read below returns it.
            String value = sharedPreferences.getString(key, "");

            // Only if value is assigned
            if ((value != null) && (value.length() > 0))
            {
                // Read assigned value
                value = sharedPreferences.getString(key, null);

                // Return assigned preference value
                return ((value != null) ? value : useDefaultValue);
            }
        }

        return (useDefaultValue);
    }

    public static void bindChangeListener(Preference preference)
    {
        // Each call replaces any listener already set on the preference.
        preference.setOnPreferenceChangeListener(changeListener);
    }

    /**
     * Null-aware inequality: "a" to "b" or null to "a" is a change, while null to null or "a" to
     * "a" is not.
     */
    public static boolean keyChanged(Preference preference, String key)
    {
        boolean changed = false;
        String oldKey = preference.getKey();

        if (key != null)
        {
            changed = !key.equals(oldKey);
        }
        else if (oldKey != null)
        {
            changed = !oldKey.equals(key);
        }

        return (changed);
    }

    /**
     * Save preference value under a new key
     *
     * @return Saved preference value (if any) or default value
     */
    public static Object saveValue(Preference preference, String newKey, final ValueType type, final Object defaultValue)
    {
        Object result = defaultValue;

        try
        {
            String oldKey =  preference.getKey();
            SharedPreferences sharedPreferences = preference.getSharedPreferences();

            if (sharedPreferences != null)
            {
                // Value already under the new key, or defaultValue when none is stored there.
                Object newValue = readPreferenceValue(preference, newKey, type, defaultValue);
                Object value = newValue;

                // Save current value on the moved preference as the new one
                // to keep consistency
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Save preference value
                if (sharedPreferences.contains(oldKey))
                {
                    // The old value wins unless the new key is also stored; the old key is removed
                    // in either case.
                    value = readPreferenceValue(preference, oldKey, type, newValue);
                    editor.remove(oldKey);

                    // Value already assigned to new key takes precedence
                    if (sharedPreferences.contains(newKey))
                    {
                        // For example old key true and new key false, both stored: false is kept
                        // and written back.
                        value = newValue;
                    }
                }

                // Store finally restored value
                switch (getTypeCodes()[type.ordinal()])
                {
                    // The value must already be of the class matching the type; a mismatch or null
                    // throws into the catch.
                    case 1:
                        editor.putBoolean(newKey, ((Boolean) value).booleanValue());
                        break;

                    case 2:
                        // Stored as a string, as readInteger parses it
                        editor.putString(newKey, ((Integer)(value)).toString());
                        break;

                    case 3:
                        // 32-bit floating point is stored as a Float
                        editor.putFloat(newKey, ((Float)(value)).floatValue());
                        break;

                    case 4:
                        // Stored as a string, as readDouble parses it
                        editor.putString(newKey, ((Double)(value)).toString());
                        break;

                    case 5:
                        editor.putString(newKey, (String)value);
                        break;
                }

                // If a cast above throws, nothing is committed, not even the removal.
                editor.commit();

                // For example old key true, new key absent, default false: true is written under
                // the new key and returned.
                result = value;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Without a store, or after any exception, the given defaultValue comes back unchanged.
        return (result);
    }

    /**
     * Remove all preferences referring given index number prefixed
     * @param context
     * @param index
     * @return Number of removed indexed preferences, zero when index not found
     */
    public static int removeKeysWithIndex(Context context, int index)
    {
        // Index 3 removes "#3_color" but not "#31_color", since the text between "#" and the first
        // "_" must equal "3" exactly.
        String indexText = String.valueOf(index);
        int removed = 0;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Map<String, ?> preferences = sharedPreferences.getAll();

        // Removals are only queued on the editor; the map from getAll is not changed while
        // iterating.
        for (Iterator<String> iterator = preferences.keySet().iterator(); iterator.hasNext(); )
        {
            String key = iterator.next();

            if (key.startsWith("#"))
            {
                int endIndex = key.indexOf("_");

                // A key with no "_" is skipped; a first "_" right after "#" gives an empty index,
                // which the next test skips.
                if (endIndex > 0)
                {
                    String currentIndex = key.substring(1, endIndex);

                    if ((currentIndex != null) && (currentIndex.length() > 0) && currentIndex.equals(indexText))
                    {
                        editor.remove(key);
                        removed++;
                    }
                }
            }
        }

        // Nothing is written when no key matched.
        if (removed > 0)
        {
            editor.commit();
        }

        return (removed);
    }

    /**
     * For example "#3_color" becomes "color" and "#_x" becomes "x"; null, empty, unprefixed keys
     * and "#" keys without "_" come back as given.
     */
    public static String stripIndexPrefix(String key)
    {
        if ((key != null) && (key.length() > 0) && key.startsWith("#"))
        {
            int endIndex = key.indexOf("_");

            if (endIndex > 0)
            {
                String index = key.substring(1, endIndex);

                if (index != null)
                {
                    // Everything after the first "_" is kept, so "#3_a_b" becomes "a_b".
                    return (key.substring(endIndex + 1));
                }
            }
        }

        return (key);
    }

    /**
     * Maps each ValueType ordinal to the case numbers of both switches: BOOLEAN 1, INT 2, FLOAT 3,
     * DOUBLE 4, String 5. A slot left at 0 falls to the default branch.
     */
    private static int[] getTypeCodes()
    {
        int[] codes = typeCodes;

        if (codes == null)
        {
            codes = new int[ValueType.values().length];
            try
            {
                codes[ValueType.BOOLEAN.ordinal()] = 1;
            }
            catch(NoSuchFieldError ignore) { }
            try
            {
                codes[ValueType.DOUBLE.ordinal()] = 4;
            }
            catch(NoSuchFieldError ignore) { }
            try
            {
                codes[ValueType.FLOAT.ordinal()] = 3;
            }
            catch(NoSuchFieldError ignore) { }
            try
            {
                codes[ValueType.INT.ordinal()] = 2;
            }
            catch(NoSuchFieldError ignore) { }
            try
            {
                codes[ValueType.String.ordinal()] = 5;
            }
            catch(NoSuchFieldError ignore) { }
            // Published only after all slots are filled; until then every call rebuilds the table.
            typeCodes = codes;
        }
        return (codes);
    }

    private static String encodeKey(String key, String index)
    {
        // Keys that already start with "#" are left alone, so indexing twice never stacks
        // prefixes; null and empty keys are returned as they are.
        if ((key != null) && (key.length() > 0) && !key.startsWith("#"))
        {
            return ("#" + index + "_" + key);
        }

        return (key);
    }

    /**
     * Same encoding as setPreferenceIndex but for a bare key, for example ("color", 5) gives
     * "#5_color".
     */
    public static String encodeIndexedKey(String key, int index)
    {
        return (encodeKey(key, String.valueOf(index)));
    }
}
