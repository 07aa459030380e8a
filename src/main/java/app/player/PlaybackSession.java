package app.player;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/**
 * One player made by the video player's "create", kept under its id until "dispose" releases it.
 */
public final class PlaybackSession {
    public final ExoPlayer player;
    public final DefaultTrackSelector trackSelector;
    public boolean released;

    public PlaybackSession(ExoPlayer player, DefaultTrackSelector trackSelector) {
        this.player = player;
        this.trackSelector = trackSelector;
    }
}
