package windowinfo;

import android.app.Activity;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

/** Window insets read the API 30 way, from the activity's current window metrics. */
public final class WindowInfoApi30 {
    public static final WindowInfoApi30 instance = new WindowInfoApi30();

    private WindowInfoApi30() {
    }

    public WindowInsetsCompat compute(Activity activity) {
        WindowManager windowManager = activity.getSystemService(WindowManager.class);
        return WindowInsetsCompat.toWindowInsetsCompat(windowManager.getCurrentWindowMetrics().getWindowInsets());
    }
}
