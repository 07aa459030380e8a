/*
 * Encodes a single value as UTF-8 JSON text in a direct ByteBuffer, and decodes it back into Java
 * maps, lists and scalars. Encoding first widens byte arrays to unsigned ints, then wraps the
 * value in a one-element JSON array. Decoding reads the whole buffer from its start, unwraps that
 * array and converts nested JSON objects and arrays. A null value maps to a null buffer, and a
 * null buffer decodes to null.
 */
package messaging;

import app.common.CommonUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import messenger.MessageCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The message codec every channel uses: values as UTF-8 JSON, through CommonUtils.toJsonValue. */
public class MessageCodecs implements MessageCodec {
    public static final MessageCodecs INSTANCE = new MessageCodecs();

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        // Wrapped in an array so that plain strings and numbers are valid JSON text too.
        String text = new JSONArray().put(CommonUtils.toJsonValue(unsigned(message))).toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        // Rewinding reads from index 0 up to the limit, whatever the position is. Without it, a
        // buffer that encodeMessage has just filled, with its position at the end, would read as
        // empty.
        message.rewind();
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try {
            // Index 0 holds the value that encodeMessage wrapped; malformed text surfaces as
            // IllegalArgumentException rather than JSONException.
            return fromJson(new JSONArray(new String(bytes, StandardCharsets.UTF_8)).get(0));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /** Dart's bytes are 0-255: a byte[], also inside maps and lists, becomes unsigned numbers. */
    static Object unsigned(Object value) {
        if (value instanceof byte[]) {
            int[] numbers = new int[((byte[]) value).length];
            for (int i = 0; i < numbers.length; i++) {
                // Masking with 0xFF turns the byte -1 into 255, matching Dart's 0-255 range.
                numbers[i] = ((byte[]) value)[i] & 0xFF;
            }
            return numbers;
        }
        if (value instanceof Map) {
            // Maps and collections are copied with their entries converted, so the caller's map is
            // left unchanged; every collection, sets included, becomes an ArrayList.
            HashMap map = new HashMap();
            for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), unsigned(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            ArrayList list = new ArrayList();
            for (Object entry : (Collection) value) {
                list.add(unsigned(entry));
            }
            return list;
        }
        return value;
    }

    /** JSON objects become HashMaps, arrays ArrayLists and JSON null null. */
    public static Object fromJson(Object json) throws JSONException {
        // JSONObject.NULL, the JSON null marker, must become Java null before the type checks.
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList list = new ArrayList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap map = new HashMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        return json;
    }
}
