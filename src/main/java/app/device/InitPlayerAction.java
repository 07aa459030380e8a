/*
 * Creates the LibVLC instance on whichever thread runs g() and hands the outcome, together with
 * every player parameter, to an OpenMediaTask posted on the plugin's main handler. A creation
 * failure is captured as an ErrorResult rather than thrown, so the OpenMediaTask is posted in
 * every case and deals with the failure itself.
 */
package app.device;

import functions.ExecutorTask;

import core.ErrorResult;


public final class InitPlayerAction implements ExecutorTask {
    public final VlcPlayerSession session; public final VlcPlayerPlugin plugin; public final boolean libVlcFlag; public final int id;
    public final ErrorResultCallback callback; public final String source; public final String path; public final boolean auto; public final int w; public final int h;
    public InitPlayerAction(
            final VlcPlayerSession session,
            final VlcPlayerPlugin plugin,
            final boolean libVlcFlag,
            final int id,
            final ErrorResultCallback callback,
            final String source,
            final String path,
            final boolean auto,
            final int w,
            final int h
    ) {
        this.session = session;
        this.plugin = plugin;
        this.libVlcFlag = libVlcFlag;
        this.id = id;
        this.callback = callback;
        this.source = source;
        this.path = path;
        this.auto = auto;
        this.w = w;
        this.h = h;
    }

    @Override
    public final Object g() {
        Object libVlcOutcome;

        try {
            libVlcOutcome = VlcPlayerPlugin.createLibVlc(plugin, libVlcFlag);
        } catch (
                final Throwable error) {
            libVlcOutcome = new ErrorResult(error);
        }
        // All constructor fields are forwarded unchanged. The session and callback given here are
        // the ones OpenMediaTask receives.
        plugin.mainHandler.post(new OpenMediaTask(
                plugin,
                id,
                session,
                callback,
                libVlcOutcome,
                source,
                path,
                auto,
                libVlcFlag,
                w,
                h
        ));
        return kotlin.Unit.INSTANCE;
    }
}
