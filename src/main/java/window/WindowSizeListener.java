package window;

/** Receives the window size CommonUtils.reportWindowSize measured: pixels and display density. */
public interface WindowSizeListener {
    void onWindowSize(int width, int height, float density);
}
