package semver;

/** A parsed major.minor.patch version with its pre-release text ("" when there is none). */
public final class Version {
    public final int major;
    public final int minor;
    public final int patch;
    public final String pre;

    public Version(int major, int minor, int patch, String pre) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.pre = pre;
    }
}
