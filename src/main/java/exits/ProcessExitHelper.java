package exits;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** Reads the recorded process exits of a package (API 30 and later). */
public final class ProcessExitHelper {
    private ProcessExitHelper() {
    }

    /** Every exit the system kept for the package, most recent first. */
    public static List<ApplicationExitInfo> getExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
