package platform;

/** A view an EngineBridge attaches, detaches and registers callbacks for. */
public interface ViewHandle {
}
