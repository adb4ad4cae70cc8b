package at.zendavia.billing.util;

/**
 * Base64 decoding of keys and signatures, on the platform's decoder.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text; malformed input throws Base64DecoderException.
     */
    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
