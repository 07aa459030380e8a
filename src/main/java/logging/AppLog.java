/*
 * Writes a warning to the Android log under one fixed tag.
 */
package logging;

import android.util.Log;

public final class AppLog {
    private AppLog() {
    }

    public static void warn(String message) {
        Log.w("AlpaPlayer", message);
    }
}
