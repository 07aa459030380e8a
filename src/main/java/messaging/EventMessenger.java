package messaging;

import messenger.BinaryMessenger;

/** The messenger that input events travel on (the key event channel). */
public interface EventMessenger extends BinaryMessenger {
}
