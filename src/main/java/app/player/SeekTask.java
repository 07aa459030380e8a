/*
 * Applies a track override and then seeks, as one runnable on a playback session. It does nothing
 * once the session is released or when the session has no track selector. Otherwise it re-enables
 * video, sets the given override, seeks to the position within the current media item and can
 * resume playback.
 */
package app.player;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public final class SeekTask implements Runnable {
    public final PlaybackSession session;
    public final TrackSelectionOverride track;
    public final long position;
    public final boolean playWhenReady;

    public SeekTask(PlaybackSession session, TrackSelectionOverride track, long position, boolean playWhenReady) {
        this.session = session;
        this.track = track;
        this.position = position;
        this.playWhenReady = playWhenReady;
    }

    @Override
    public final void run() {
        PlaybackSession holder = this.session;
        ExoPlayer player = holder.player;
        if (!holder.released) {
            DefaultTrackSelector selector = holder.trackSelector;
            if (selector != null) {
                DefaultTrackSelector.Parameters.Builder params = selector.buildUponParameters();
                params.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false);
                params.setOverrideForType(this.track);
                // The parameters are set before the seek, so the seek starts with the new
                // selection already in place.
                selector.setParameters(params.build());
                player.seekTo(player.getCurrentMediaItemIndex(), this.position);
                // A false flag leaves the current play-when-ready setting as it is rather than
                // pausing.
                if (this.playWhenReady) {
                    player.setPlayWhenReady(true);
                }

            }
        }
    }
}
