package app.player;

/**
 * Creation params of the player platform view: the id of the player it shows.
 */
public final class PlayerViewParams {
    public final long playerId;

    public PlayerViewParams(long playerId) {
        this.playerId = playerId;
    }
}
