/*
 * Builds a fixed string from AesCipher's package name, AesCipher's upper-cased simple name and a
 * constant locale name; AesCipher uses its first 16 bytes for the key. Because the result depends
 * on those names, moving or renaming AesCipher changes the key, and values stored earlier in
 * encrypted form would then fail to decrypt.
 */
package at.zendavia.util;

import java.util.Locale;

final class SeedSource {
    /**
     * Source of the passkey.
     */
    private final StringBuilder source;

    public SeedSource () {
        final StringBuilder source = new StringBuilder();

        // A fixed locale makes the upper-casing independent of the device locale.
        final Locale ATLOCALE = Locale.ENGLISH;

        final String classPackage = AesCipher.class.getPackage().getName();
        // take every second package character, starting from the end
        for (int classLength = classPackage.length() - 1; classLength >= 0; classLength -= 2) {
            // The loop walks from the last index down in steps of two; a dot adds its index digits
            // instead of the dot itself.
            final String classChar = classPackage.substring(classLength, classLength + 1);
            // append package separator position
            if (".".equals(classChar))
                source.append(classLength);
            // append regular character
            else
                source.append(classChar);
        }
        final String className = AesCipher.class.getSimpleName().toUpperCase(ATLOCALE);
        // weave the class name characters in, reversing the source each time
        int count = 0;
        // count rises twice per name character, ending at twice the name length; a character is
        // inserted only while count is below the current length, and the source is reversed before
        // each insert.
        for (int nameLength = className.length() - 1; nameLength >= 0; nameLength--) {
            count++;
            if (count < source.length())
                source.reverse().insert(count, className.substring(nameLength, nameLength + 1));
            count++;
        }
        final String localeName = "ENGLISH";
        final int localeLength = localeName.length();
        // ^ is bitwise XOR here.
        source.append(localeLength ^ count);
        source.append(localeName.substring(3, 5));
        final int shift = localeLength - 1 - 1;
        // + binds tighter than ^, so this is (count + shift) ^ shift.
        source.append(count + shift ^ shift);
        source.reverse();
        source.insert(0, localeName.substring(1, 2));
        this.source = source;
    }

    @Override
    public final String toString () {
        return source.toString();
    }
}
