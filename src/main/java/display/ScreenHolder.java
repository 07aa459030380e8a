package display;

/** The window-size helper's single instance; reading it loads the helper before a size is measured. */
public final class ScreenHolder {
    public static final ScreenHolder instance = new ScreenHolder();

    private ScreenHolder() {
    }
}
