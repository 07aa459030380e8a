/*
 * Runs one step on a VlcPlayerSession. Kind 0 reads the current video track and sends a "size"
 * event with its width and height. Any other kind starts playback once, but only while the session
 * is awaiting layout.
 */
package app.device;

import core.ErrorResult;

import collections.MapBuilder;

import core.KeyValue;

import android.util.Log;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

public final class PlayerStateTask implements Runnable {
    public final int kind;

    public final VlcPlayerSession session;
    public PlayerStateTask(final VlcPlayerSession session, final int kind) { this.kind = kind;
        this.session = session;

    }

    @Override
    public final void run() {
        switch (kind) { case 0: final MediaPlayer mediaPlayer = session.player;
                // No player, a failed track lookup or a non-positive dimension ends the task
                // silently with no event. For example, a 1920x0 track sends nothing.
                if (mediaPlayer == null) return;

                Object trackOutcome;

                try {
                    trackOutcome = mediaPlayer.getCurrentVideoTrack();
                } catch (final Throwable e) {
                    trackOutcome = new ErrorResult(e);
                }
                if (trackOutcome instanceof ErrorResult) trackOutcome = null;

                final IMedia.VideoTrack track = (IMedia.VideoTrack) trackOutcome;
                if (track == null || track.width <= 0 || track.height <= 0) return;

                Log.i("VlcBridge", ("size " + track.width + "x" + track.height));
                session.sendEvent(
                        "size",
                        MapBuilder.of(new KeyValue[]{
                        new KeyValue("w", track.width),
                        new KeyValue("h", track.height)
                }));
                // Clearing awaitingLayout first makes any later run a no-op. Removing retryPlay
                // drops a pending retry so that playback is not started twice.
                break; default: if (!session.awaitingLayout) return;
                session.awaitingLayout = false;
                session.plugin.mainHandler.removeCallbacks(session.retryPlay);
                final MediaPlayer pl = session.player;
                if (pl != null) pl.play();
                break; }
    }
}
