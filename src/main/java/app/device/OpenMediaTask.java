/*
 * Runs one deferred media open for a VlcPlayerSession and reports the outcome through an
 * ErrorResultCallback. The constructor captures every open parameter and the session generation
 * seen when the task was built. run compares that generation with the live one, so a stop in
 * between turns the task into a no-op that reports null. Otherwise it opens the media, and on any
 * failure it stops the session before reporting the error.
 */
package app.device;

import core.ResultHolder;

import core.ErrorResult;

import android.util.Log;

import org.videolan.libvlc.LibVLC;

public final class OpenMediaTask implements Runnable {
    public final VlcPlayerPlugin plugin;
    public final int generation;
    public final VlcPlayerSession session;
    public final ErrorResultCallback result;
    /**
     * Holds either a LibVLC instance or a value for which ResultHolder.exceptionOrNull yields an
     * error; run checks it before casting.
     */
    public final Object vlc;
    public final String uri;
    public final String userAgent;
    public final boolean hardwareDecoding;
    public final boolean lowRam;
    public final int subtitleScale;
    public final int fontColor;

    public OpenMediaTask(VlcPlayerPlugin plugin, int generation, VlcPlayerSession session, ErrorResultCallback result, Object vlc, String uri, String userAgent, boolean hardwareDecoding, boolean lowRam, int subtitleScale, int fontColor) {
        this.plugin = plugin;
        this.generation = generation;
        this.session = session;
        this.result = result;
        this.vlc = vlc;
        this.uri = uri;
        this.userAgent = userAgent;
        this.hardwareDecoding = hardwareDecoding;
        this.lowRam = lowRam;
        this.subtitleScale = subtitleScale;
        this.fontColor = fontColor;
    }

    @Override
    public final void run() {
        VlcPlayerPlugin plugin = this.plugin;
        String uri = this.uri;
        String userAgent = this.userAgent;
        boolean hardwareDecoding = this.hardwareDecoding;
        boolean lowRam = this.lowRam;
        int subtitleScale = this.subtitleScale;
        int fontColor = this.fontColor;
        Throwable error = null;
        // Nothing to open if the plugin flag is set or the session was stopped since this task was queued
        if (plugin.active || generation != session.generation) {
            result.apply(null);
            return;
        }
        Object vlc = this.vlc;
        // An error already carried by vlc skips the open and goes straight to the failure path.
        error = ResultHolder.exceptionOrNull(vlc);
        if (error == null) {
            Object try_result;
            try {
                com.google.common.base.Preconditions.checkNotNull(vlc);
                session.openMedia((LibVLC) vlc, uri, userAgent, hardwareDecoding, lowRam, subtitleScale, fontColor);
                try_result = kotlin.Unit.INSTANCE;
            } catch (Throwable throwable) {
                // Wrapping the throwable lets the same exceptionOrNull check below cover both
                // sources of failure.
                try_result = new ErrorResult(throwable);
            }
            error = ResultHolder.exceptionOrNull(try_result);
        }
        if (error != null) {
            Log.w("AlpaVlc", "open failed", error);
            // stop(null) hands the half-built player to release and bumps the generation; result
            // still receives the error afterwards.
            session.stop(null);
        }
        result.apply(error);
    }
}
