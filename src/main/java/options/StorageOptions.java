package options;

/**
 * Where the legacy secure storage keeps its data and key material. Without a namespace the key
 * preferences and the keystore alias carry no suffix; with one, both are suffixed by it.
 */
public final class StorageOptions {
    /** Entries whose key contains this text are stored values. */
    public final String keyPrefix;
    /** Whether unreadable data is deleted on the next storage access. */
    public final boolean resetOnError;
    private final String preferencesName;
    private final String namespace;

    public StorageOptions(String preferencesName, String keyPrefix, boolean resetOnError, String namespace) {
        this.preferencesName = preferencesName;
        this.keyPrefix = keyPrefix;
        this.resetOnError = resetOnError;
        this.namespace = namespace;
    }

    /** The shared preferences holding the encrypted values and the algorithm markers. */
    public String preferencesName() {
        return preferencesName;
    }

    /** The shared preferences holding the wrapped AES key. */
    public String keyPreferencesName() {
        return "FlutterSecureKeyStorage" + aliasSuffix();
    }

    /** Appended to the keystore alias of the RSA key. */
    public String aliasSuffix() {
        return hasNamespace() ? "_" + namespace : "";
    }

    public boolean hasNamespace() {
        return namespace != null;
    }

    public StorageOptions withoutNamespace() {
        return new StorageOptions(preferencesName, keyPrefix, resetOnError, null);
    }

    public StorageOptions withNamespace(String name) {
        return new StorageOptions(preferencesName, keyPrefix, resetOnError, name);
    }
}
