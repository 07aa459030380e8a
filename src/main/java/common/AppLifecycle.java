package common;

/** The settings channel's lifecycle marker; the kind tells instances apart. */
public final class AppLifecycle {
    public final int kind;

    public AppLifecycle(int kind) {
        this.kind = kind;
    }
}
