package platform;

/** The type of an event handed to an EngineBridge. */
public interface PlatformEvent {
}
