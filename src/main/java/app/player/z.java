package app.player;

/**
 * Creation params of the player platform view: the id of the player it shows.
 */
public final class z {
    public final long a;

    public z(long playerId) {
        this.a = playerId;
    }
}
