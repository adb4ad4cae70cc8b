/*
 * Stand-in for the 'Crypto' security provider that old Android shipped and the SDK 35 host lacks.
 * It offers SHA1PRNG only, handing on to the JDK's SHA1PRNG, which like the old one gives the same
 * output for the same seed when seeded before its first output. The start and the tests register
 * it with Security.addProvider, as the platform did.
 */
package platform.crypto;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG stand-in");
        putService(new Service(this, "SecureRandom", "SHA1PRNG", Sha1Prng.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Sha1Prng();
            }
        });
    }

    static final class Sha1Prng extends SecureRandomSpi {
        private final SecureRandom random;

        Sha1Prng() {
            try {
                random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
