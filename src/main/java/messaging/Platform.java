package messaging;

/** The host platform the plugins run on; one instance. */
public final class Platform {
    public static final Platform INSTANCE = new Platform();

    private Platform() {
    }
}
