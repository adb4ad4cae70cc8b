package at.zendavia.util;

import at.zendavia.billing.BillingManager;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher.
 */
public class AesCipher {
	/**
	 * Byte array of the passkey.
	 */
	private static final byte[] key;
	/**
	 * AES cipher singleton instance.
	 */
	private static AesCipher instance;

    static {
        // The seed string is truncated or zero-padded to exactly 16 bytes, then reordered into the
        // passkey.
        final SeedSource seedSource = new SeedSource();
        final byte[] seedBytes = Arrays.copyOf(seedSource.toString().getBytes(), 16);
        // shuffle the seed bytes into the passkey
        key = new byte[] { seedBytes[11], seedBytes[0], seedBytes[13], seedBytes[2], seedBytes[9], seedBytes[5], seedBytes[12], seedBytes[7], seedBytes[6], seedBytes[1], seedBytes[4], seedBytes[3], seedBytes[15], seedBytes[8], seedBytes[10], seedBytes[14] };
    }

	/**
	 * Gets the secure random-generated, 128-bit key.
	 */
	private static byte[] deriveKey (final byte[] seed) throws Exception {
        // SHA1PRNG seeded before its first output produces the same sequence for the same seed, so
        // encrypt and decrypt derive the same key. If the algorithm or provider is missing, the
        // exception reaches the caller.
        final SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        secureRandom.setSeed(seed);
        final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(128, secureRandom);
        final SecretKey secretKey = keyGen.generateKey();

        // get the raw key bytes
        return secretKey.getEncoded();
    }

	/**
	 * Gets the AES cipher singleton instance.
	 */
	public static final AesCipher getInstance () {
		if (instance == null)
			instance = new AesCipher();
		return instance;
	}

	/**
	 * Encrypts specified plain text.
	 *
	 * @param text the text to encrypt.
	 * @return the encrypted text.
	 */
	public final String encrypt (final String text) throws Exception {
        // derive the 128-bit key
        final byte[] derivedKey = deriveKey(key);
        final SecretKey secretKey = new SecretKeySpec(derivedKey, "AES");

		// "AES" with no mode or padding uses the provider's default transformation. Encrypt and
		// decrypt must name the same string.
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		// The platform default charset is used here and again in decrypt. Both must match.
		final byte[] encrypted = cipher.doFinal(text.getBytes());
		// Returns hex text. decrypt reverses this with hexToBytes.
		return BillingManager.bytesToHex(encrypted);
	}

	/**
	 * Decrypts specified ciphered text.
	 *
	 * @param encrypted the text to decrypt.
	 * @return the decrypted text.
	 */
	public final String decrypt (final String encrypted) throws Exception {
        // derive the 128-bit key
        final byte[] derivedKey = deriveKey(key);

		final byte[] bytes = BillingManager.hexToBytes(encrypted);
		final SecretKey secretKey = new SecretKeySpec(derivedKey, "AES");

		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		final byte[] decrypted = cipher.doFinal(bytes);
		return new String(decrypted);
	}
}
