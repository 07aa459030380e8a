/*
 * Adapts an ExecutorTask to Runnable. Kind 0 logs and swallows any Throwable under tag
 * "VlcBridge", while every other kind lets it reach the running thread.
 */
package app.device;

import functions.ExecutorTask;

import android.util.Log;


public final class LoggingRunnable implements Runnable {
    public final int kind; public final ExecutorTask action;

    public LoggingRunnable(final ExecutorTask action, final int kind) { this.kind = kind; this.action = action; }

    @Override
    public final void run() {
        switch (kind) { case 0: try { action.g(); } catch (final Throwable e) { Log.w("VlcBridge", "background", e); };
                break; case 1: action.g();
                break; default: action.g(); break; }
    }
}
