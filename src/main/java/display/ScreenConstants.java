package display;

import android.os.Build;

public final class ScreenConstants {
    /** First API level whose WindowManager reports the maximum window metrics. */
    public static final int value = Build.VERSION_CODES.R;

    private ScreenConstants() {
    }
}
