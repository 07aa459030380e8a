package dart;

import java.nio.ByteBuffer;

/** Receives the encoded answer to one message; a null answer means nobody handled it. */
public interface ReplyCallback {
    void reply(ByteBuffer reply);
}
