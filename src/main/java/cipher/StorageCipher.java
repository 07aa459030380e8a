/*
 * Decrypts one stored value with the given algorithm and AES key, reading the first 12 bytes as
 * the IV and the rest as ciphertext plus tag.
 */
package cipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Decrypts stored values: a 12-byte IV, then the AES-GCM ciphertext with its 128-bit tag. */
public final class StorageCipher {
    public final CipherAlgorithm algorithm;
    private final SecretKey key;

    public StorageCipher(CipherAlgorithm algorithm, SecretKey key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    public byte[] decrypt(byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm.transformation);
        // The input must hold at least the 12 IV bytes. A 40-byte value gives a 12-byte IV and 28
        // bytes of ciphertext, 16 of which are the tag.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, input, 0, 12));
        return cipher.doFinal(input, 12, input.length - 12);
    }
}
