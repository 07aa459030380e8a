/*
 * Records an uncaught exception through CommonUtils.saveCrashInfo, then passes it to the
 * previously installed handler, or kills the process when there is none. A TimeoutException on the
 * thread named FinalizerWatchdogDaemon skips both steps and is dropped.
 */
package app.device;

import android.content.Context;

import java.util.concurrent.TimeoutException;

import app.common.CommonUtils;

public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final Context context;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context)
    {
        this.defaultHandler = defaultHandler;
        this.context = context;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable)
    {
        // Timeouts raised on the finalizer watchdog thread are swallowed entirely
        if (!(throwable instanceof TimeoutException && CommonUtils.equalsNullSafe(thread.getName(), "FinalizerWatchdogDaemon")))
        {
            // Any failure while saving is discarded, so the crash still reaches the default
            // handler or the process kill below.
            try
            {
                CommonUtils.saveCrashInfo(context, thread, throwable);
            }
            catch (Throwable ignored)
            {
            }

            if (defaultHandler != null)
                defaultHandler.uncaughtException(thread, throwable);
            else
                android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
