package support;

import cipher.CipherAlgorithm;

public final class Utils {
    private Utils() {
    }

    /** The storage cipher a marker names; IllegalArgumentException unless it is one (AES_GCM_NoPadding). */
    public static CipherAlgorithm parseStorageAlgorithm(String name) {
        CipherAlgorithm algorithm = CipherAlgorithm.fromName(name);
        if (algorithm != CipherAlgorithm.AES_GCM_NoPadding) {
            throw new IllegalArgumentException("Not a storage cipher: " + name);
        }
        return algorithm;
    }
}
