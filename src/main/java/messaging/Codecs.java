/*
 * Turns method calls and their result envelopes into bytes and back by building plain maps and
 * lists and passing them through MessageCodecs, so every call travels as JSON. decodeCall and
 * decodeEnvelope check the decoded shape and throw IllegalArgumentException for anything else.
 */
package messaging;

import calls.IncomingCall;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platform.ChannelResult;

/**
 * The method codec every method channel uses: a call is {"method", "args"}, a success envelope
 * [result] and an error envelope [code, message, details], each as MessageCodecs encodes them.
 */
public final class Codecs implements CallCodec {
    public static final Codecs INSTANCE = new Codecs();

    @Override
    public ByteBuffer encodeCall(IncomingCall call) {
        HashMap map = new HashMap();
        map.put("method", call.method);
        map.put("args", call.arguments);
        return MessageCodecs.INSTANCE.encodeMessage(map);
    }

    @Override
    public IncomingCall decodeCall(ByteBuffer message) {
        Object decoded = MessageCodecs.INSTANCE.decodeMessage(message);
        // A call must decode to a map whose "method" is a string; a missing "args" entry just
        // gives the call null arguments.
        if (!(decoded instanceof Map) || !(((Map) decoded).get("method") instanceof String)) {
            throw new IllegalArgumentException("Invalid method call: " + decoded);
        }
        Map map = (Map) decoded;
        return new IncomingCall((String) map.get("method"), map.get("args"));
    }

    @Override
    public ByteBuffer encodeSuccess(Object result) {
        return MessageCodecs.INSTANCE.encodeMessage(Collections.singletonList(result));
    }

    @Override
    public ByteBuffer encodeError(String errorCode, String errorMessage, Object errorDetails) {
        return MessageCodecs.INSTANCE.encodeMessage(Arrays.asList(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void decodeEnvelope(ByteBuffer envelope, ChannelResult result) {
        Object decoded = MessageCodecs.INSTANCE.decodeMessage(envelope);
        // A one-element list is a success, even when that element is null; for example, [5]
        // answers success(5).
        if (decoded instanceof List && ((List) decoded).size() == 1) {
            result.success(((List) decoded).get(0));
        } else if (decoded instanceof List && ((List) decoded).size() == 3 && ((List) decoded).get(0) instanceof String) {
            // Three elements with a string first are an error in the order code, message, details;
            // a message that is not a string fails the cast with ClassCastException.
            List error = (List) decoded;
            result.error((String) error.get(0), (String) error.get(1), error.get(2));
        } else {
            throw new IllegalArgumentException("Invalid envelope: " + decoded);
        }
    }
}
