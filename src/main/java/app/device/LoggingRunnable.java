package app.device;

import android.util.Log;

import j5.a_2;

public final class LoggingRunnable implements Runnable {
    public final int kind; public final a_2 action;

    public LoggingRunnable(final a_2 action, final int kind) { this.kind = kind; this.action = action; }

    @Override
    public final void run() {
        // Only kind 0 catches and logs failures. Other kinds let them propagate to the thread
        // running this.
        switch (kind) { case 0: try { action.g(); } catch (final Throwable e) { Log.w("VlcBridge", "background", e); };
                break; case 1: action.g();
                break; default: action.g(); break; }
    }
}
