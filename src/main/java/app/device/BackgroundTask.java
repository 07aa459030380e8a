package app.device;

import platform.ChannelResult;

import java.util.Collections;

import core.ResultHolder;

import core.ErrorResult;

import com.alpayazilim.alpaplayer.MainActivity;

import app.common.CommonUtils;

import java.util.Map;

/** Runs a device probe off the main thread and replies on the UI thread, or keeps the screen on. */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ChannelResult result;

    /**
     * kind 0 probes capabilities, 1 reads the last-exit info, 3 lets the screen turn off again, and
     * any other value keeps the screen on.
     */
    public BackgroundTask(final MainActivity activity, final ChannelResult result, final int kind) { this.kind = kind; this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Any Throwable, including errors, is captured rather than ending the worker thread.
            case 0: Object capsOutcome;
                try {
                    capsOutcome = DeviceInfo.deviceInfo(activity.getApplicationContext());
                } catch (final Throwable captured) {
                    capsOutcome = new ErrorResult(captured);
                }
                // A failed probe answers with an empty map.
                final Map capabilities = (Map) (ResultHolder.exceptionOrNull(capsOutcome) == null
                        ? capsOutcome
                        : Collections.EMPTY_MAP);
                // Only the reply moves to the UI thread. The probe itself ran on the thread
                // running this task.
                activity.runOnUiThread(new ResultReplyTask(
                        activity,
                        result,
                        capabilities,
                        1
                ));
                break;
            case 1: Object infoOutcome;
                try {
                    infoOutcome = CommonUtils.getCrashGuardInfo(activity.getApplicationContext());
                } catch (final Throwable captured) {
                    infoOutcome = new ErrorResult(captured);
                }
                final Map info = (Map) (ResultHolder.exceptionOrNull(infoOutcome) == null
                        ? infoOutcome
                        : Collections.EMPTY_MAP);
                activity.runOnUiThread(new ResultReplyTask(activity, result, info, 0));
                break;
            // These touch the window, so these kinds must be run on the UI thread, as the window
            // channel does.
            case 3: activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.success(null);
                break;
            default: activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.success(null);
                break;
        }
    }
}
