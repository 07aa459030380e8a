/*
 * Playback event that carries a single PlayerState, with value equality on that state.
 */
package app.player;

import app.common.CommonUtils;

public final class PlaybackStateChangeEvent extends PlaybackEvent {
    public final PlayerState state;

    public PlaybackStateChangeEvent(PlayerState state) {
        this.state = state;
    }

    @Override
    public final boolean equals(Object o) {
        // Equal only to another instance of exactly this class whose state matches under
        // CommonUtils.deepEquals.
        if (o == null || !o.getClass().equals(PlaybackStateChangeEvent.class)) {
            return false;
        } else {
            if (this != o) {
                PlaybackStateChangeEvent other = (PlaybackStateChangeEvent) o;
                if (!CommonUtils.deepEquals(this.state, other.state)) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Seeded with the class hash, then the state is folded in with multiplier 31, the same
        // field equals compares.
        int result = PlaybackStateChangeEvent.class.hashCode();
        result = 31 * result + CommonUtils.deepHashCode(this.state);
        return result;
    }

    @Override
    public final String toString() {
        return "PlaybackStateChangeEvent(state=" + this.state + ")";
    }
}
