package platform;

/** Listens to an EngineBridge's state. */
public interface StateListener {
}
