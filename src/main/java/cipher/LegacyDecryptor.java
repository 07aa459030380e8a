package cipher;

import android.content.Context;
import android.util.Base64;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import options.StorageOptions;
import storage.LegacyStorage;
import support.Utils;

/**
 * Rebuilds the cipher legacy storage encrypted its values with: the AES key kept wrapped in the
 * key preferences is unwrapped with the RSA key under the options' keystore alias.
 */
public final class LegacyDecryptor {
    public final LegacyStorage storage;
    public final CipherAlgorithm keyAlgorithm;
    public final CipherAlgorithm storageAlgorithm;
    public final StorageOptions options;

    /** Throws IllegalArgumentException for markers that name no readable algorithm. */
    public LegacyDecryptor(LegacyStorage storage, String keyAlgorithm, String storageAlgorithm, StorageOptions options) {
        this.storage = storage;
        this.keyAlgorithm = CipherAlgorithm.fromName(keyAlgorithm);
        this.storageAlgorithm = Utils.parseStorageAlgorithm(storageAlgorithm);
        this.options = options;
    }

    /** keyStore holds the RSA key; null means the AndroidKeyStore. */
    public StorageCipher createCipher(Context context, KeyStore keyStore) throws Exception {
        if (keyStore == null) {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }
        String alias = context.getPackageName() + "." + "FlutterSecureStoragePluginKeyOAEP" + options.aliasSuffix();
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
        String wrappedKey = context.getSharedPreferences(options.keyPreferencesName(), Context.MODE_PRIVATE)
                .getString("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null);
        Cipher keyCipher = Cipher.getInstance(keyAlgorithm.transformation);
        // OAEP with SHA-256 for the digest and SHA-1 for MGF1, the pair the Android keystore supports.
        keyCipher.init(Cipher.DECRYPT_MODE, privateKey,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] aesKey = keyCipher.doFinal(Base64.decode(wrappedKey, Base64.DEFAULT));
        return new StorageCipher(storageAlgorithm, new SecretKeySpec(aesKey, "AES"));
    }
}
