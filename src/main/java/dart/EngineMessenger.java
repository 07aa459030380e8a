package dart;

import messenger.BinaryMessenger;

/** The engine's messenger, as the channels the engine builds receive it. */
public interface EngineMessenger extends BinaryMessenger {
}
