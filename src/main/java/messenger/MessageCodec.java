package messenger;

import java.nio.ByteBuffer;

/** Encodes single values of a message channel. */
public interface MessageCodec {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
