package app.player;

/** The states a player passes through, as carried by PlaybackStateChangeEvent. */
public enum PlayerState {
    IDLE, BUFFERING, READY, ENDED
}
