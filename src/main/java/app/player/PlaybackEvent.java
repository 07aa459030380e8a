package app.player;

/** Base of the player events; each kind of event is a subclass with its own fields. */
public abstract class PlaybackEvent {
}
