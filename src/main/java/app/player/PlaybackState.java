/*
 * Immutable pair of a play position and a buffer position, with value equality.
 */
package app.player;

import app.common.CommonUtils;

public final class PlaybackState {
    public final long playPosition;
    public final long bufferPosition;

    public PlaybackState(long playPosition, long bufferPosition) {
        this.playPosition = playPosition;
        this.bufferPosition = bufferPosition;
    }

    @Override
    public final boolean equals(Object o) {
        // Matches only this exact class, then compares both positions through
        // CommonUtils.deepEquals; the same instance short-circuits to true.
        if (o == null || !o.getClass().equals(PlaybackState.class)) {
            return false;
        } else {
            if (this != o) {
                PlaybackState other = (PlaybackState) o;
                if (!CommonUtils.deepEquals(this.playPosition, other.playPosition) || !CommonUtils.deepEquals(this.bufferPosition, other.bufferPosition)) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Seeded with the class hash and combined with each field using multiplier 31, over the
        // same two fields equals compares, so equal values hash alike.
        int result = PlaybackState.class.hashCode();
        result = 31 * result + CommonUtils.deepHashCode(this.playPosition);
        result = 31 * result + CommonUtils.deepHashCode(this.bufferPosition);
        return result;
    }

    @Override
    public final String toString() {
        return "PlaybackState(playPosition=" + this.playPosition + ", bufferPosition=" + this.bufferPosition + ")";
    }
}
