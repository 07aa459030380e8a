package app.player;

/**
 * Value holder compared field by field; equals and hashCode must change together when fields are
 * added.
 */
public final class PlaybackState {
    public final long playPosition;
    public final long bufferPosition;

    public PlaybackState(long playPosition, long bufferPosition) {
        this.playPosition = playPosition;
        this.bufferPosition = bufferPosition;
    }

    @Override
    public final boolean equals(Object o) {
        // Exact class match, so a subclass instance never equals a PlaybackState.
        if (o == null || !o.getClass().equals(PlaybackState.class)) {
            return false;
        } else {
            if (this != o) {
                PlaybackState other = (PlaybackState) o;
                if (!e0.j_2.l(this.playPosition, other.playPosition) || !e0.j_2.l(this.bufferPosition, other.bufferPosition)) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Seeding with the class hash keeps equal-field instances of other value classes apart.
        int result = PlaybackState.class.hashCode();
        result = 31 * result + e0.j_2.m(this.playPosition);
        result = 31 * result + e0.j_2.m(this.bufferPosition);
        return result;
    }

    @Override
    public final String toString() {
        return "PlaybackState(playPosition=" + this.playPosition + ", bufferPosition=" + this.bufferPosition + ")";
    }
}
