package at.zendavia.util;

import android.content.Context;
import android.content.SharedPreferences;

import at.zendavia.preference.PreferenceUtils;

import java.security.SecureRandom;

/**
 * Secret value wrapper, for encrypted values.
 */
public final class SecureValue {
	/**
	 * Alphabet w/o ambiguation.
	 */
	private static final CharSequence ALPHABET = "123456789ABCDEFGHJKLMNPRSTUVWXYZ";
	/**
	 * Secure random.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The secret to utilize.
	 */
	private final String mValue;
	/**
	 * Flag indicating {@link #mValue} is encrypted.
	 */
	private final boolean encrypted;

    /**
     * Instantiates a new secure value. Encrypt value if possible.
     *
     * @param value the value to wrap. If null, no encryption is attempted.
     */
    public SecureValue (final String value) {
        // Always treats value as plain text and tries to encrypt it.
        this(value, false);
    }

    /**
     * Instantiates a new secure value.
     *
     * @param value the value to wrap. If null, no encryption is attempted.
     * @param stored the flag indicating value is encrypted already.
     */
    private SecureValue (final String value, final boolean stored) {
        // Null or empty values are kept as they are and marked unencrypted.
        if (value != null && !value.isEmpty())
            if (stored) {
                // use current value
                mValue = value;
                encrypted = true;
            } else {
                // encode value
                String encrypted = null;
                try {
                    encrypted = AesCipher.getInstance().encrypt(value);
                } catch (final Exception ignore) {
                }
                // If encryption fails, the plain value is kept and marked unencrypted. save then
                // writes that plain value.
                if (encrypted != null) {
                    // use encrypted value
                    mValue = encrypted;
                    this.encrypted = true;
                } else {
                    // use plain value
                    mValue = value;
                    this.encrypted = false;
                }
            }
        else {
            // use null|empty value
            mValue = value;
            encrypted = false;
        }
    }

    /**
     * Stores specified secure value.
     *
     * @param context the current context.
     * @param key the value name.
     * @param value the current value.
     * @return true is value has been saved, false otherwise.
     */
    public static boolean save (final Context context, final String key, final SecureValue value) {
        boolean saved = false;
        try {
            // use preference manager
            final SharedPreferences sharedPreferences = PreferenceUtils.getPreferences(context);
            // toString(false) writes the stored form without decrypting it. A null value throws
            // inside the try, and save returns false.
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // use collapsed string version of the secure value
            sharedPreferencesEditor.putString(key, value.toString(false));
            // commit changes to disk
            saved = sharedPreferencesEditor.commit();
        } catch (final Exception ignored) {
        }
        return saved;
    }

	/**
	 * Generates a new random value.
	 *
	 * @param length the password length.
	 * @return the new value.
	 */
	public final static SecureValue generate (final int length) {
        final CharSequence alphabet = ALPHABET;
        // reserve length chars
        final StringBuilder stringBuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each of the 32 alphabet characters is equally likely, so each one carries 5 bits. A
            // length of 8 gives 40 bits. A length of 0 gives an empty, unencrypted value, and a
            // negative length throws.
            final int charAt = RANDOM.nextInt(alphabet.length());
            stringBuilder.append(alphabet.charAt(charAt));
        }
        final String value = stringBuilder.toString();
        // Goes through the public constructor, so the generated value is encrypted when that
        // succeeds.
        return new SecureValue(value);
    }

    /**
     * Loads secure value.
     *
     * @param context the current context.
     * @param key the secured value name.
     * @return the secure value, or null if none has been saved.
     */
    public static SecureValue load (final Context context, final String key) {
        String value = null;
        try {
            // use preference manager
            final SharedPreferences sharedPreferences = PreferenceUtils.getPreferences(context);
            // always utilize collapsed string version of the secure value
            value = sharedPreferences.getString(key, null);
        } catch (final Exception ignored) {
        }
        // A missing or empty value, or a read error, gives null. Anything loaded is always treated
        // as encrypted.
        if (value != null && !value.isEmpty()) {
            // use current secured value
            return new SecureValue(value, true);
        } else {
            // use no value
            return null;
        }
    }

    /**
     * Deletes secure value.
     *
     * @param context the current context.
     * @param key the value name.
     * @return true is value has been deleted, false otherwise.
     */
    public static boolean delete (final Context context, final String key) {
        boolean deleted = false;
        try {
            // use preference manager
            final SharedPreferences sharedPreferences = PreferenceUtils.getPreferences(context);
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // remove saved value
            sharedPreferencesEditor.remove(key);
            // commit changes to disk
            deleted = sharedPreferencesEditor.commit();
        } catch (final Exception ignored) {
        }
        return deleted;
    }

	/**
	 * @see at.zendavia.util.SecureValue#toString()
	 */
	@Override
	@Deprecated
	public final boolean equals (final Object o) {
		// Comparison is by identity, so two wrappers of the same secret are never equal.
		return super.equals(o);
	}

    /**
     * Gets the secret value in decrypted format.
     */
    public final String getValue() {
        return toString(true);
    }

    /**
     * @see java.lang.String#toString()
     */
    @Override
    public final String toString () {
        // Returns the decrypted secret, not the stored form.
        return toString(true);
    }

    /**
     * Gets the secure value as string.
     */
    private String toString (final boolean expand) {
		// A decryption failure returns null instead of throwing.
		if (expand && encrypted) {
			// decrypt value
			String value = null;
			try {
				value = AesCipher.getInstance().decrypt(mValue);
			} catch (final Exception ignored) {
			}
			return value;
        } else
            // use secure value
            return mValue;
	}
}
