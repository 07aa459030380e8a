package common;

/** What an event handed to an EngineBridge carries. */
public interface EventPayload {
}
