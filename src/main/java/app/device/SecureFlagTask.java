/*
 * Sets or clears FLAG_SECURE on the activity window, then replies success(null). It changes the
 * window, so it must run on the UI thread, where ChannelCallHandler posts it.
 */
package app.device;

import platform.ChannelResult;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.WindowManager;

import com.alpayazilim.alpaplayer.MainActivity;


/** Applies or clears the secure screen ("do not screenshot") flag on the window. */
public final class SecureFlagTask implements Runnable {
    public final MainActivity activity;
    public final boolean enabled;
    public final ChannelResult result;

    public SecureFlagTask(
            final MainActivity activity,
            final boolean enabled,
            final ChannelResult result
    ) {
        this.activity = activity;
        this.enabled = enabled;
        this.result = result;
    }

    @Override
    public final void run() {
        final boolean debuggable =
                (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        final Intent intent = activity.getIntent();
        // The flag is withheld only when the app is debuggable and the launch intent has the
        // boolean extra alpaNoSecure set true. A non-debuggable build ignores the extra. Example:
        // enabled true, debuggable, extra true gives skip true, so the flag is cleared.
        final boolean skip = debuggable
                && intent != null
                && intent.getBooleanExtra("alpaNoSecure", false);
        if (enabled && !skip) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        result.success(null);
    }
}
