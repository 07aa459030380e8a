package messaging;

import calls.IncomingCall;

import java.nio.ByteBuffer;

import platform.ChannelResult;

/** Encodes method calls and their result envelopes. */
public interface CallCodec {
    ByteBuffer encodeCall(IncomingCall call);

    IncomingCall decodeCall(ByteBuffer message);

    ByteBuffer encodeSuccess(Object result);

    ByteBuffer encodeError(String errorCode, String errorMessage, Object errorDetails);

    /** Answers result with what a result envelope holds: a value or an error. */
    void decodeEnvelope(ByteBuffer envelope, ChannelResult result);
}
