package cipher;

/** The cipher algorithm markers legacy storage can still read, with their javax.crypto transformations. */
public enum CipherAlgorithm {
    RSA_ECB_OAEPwithSHA_256andMGF1Padding("RSA/ECB/OAEPWithSHA-256AndMGF1Padding"),
    AES_GCM_NoPadding("AES/GCM/NoPadding");

    public final String transformation;

    CipherAlgorithm(String transformation) {
        this.transformation = transformation;
    }

    /** The algorithm a stored marker names; IllegalArgumentException for any other name. */
    public static CipherAlgorithm fromName(String name) {
        return valueOf(name);
    }
}
