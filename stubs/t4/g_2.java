/* Stand-in for the video_player plugin's codec of platform view creation params: a map
 * {"playerId": n} decodes into app.player.PlayerViewParams; anything else stays as the JSON codec gives it. */
package t4;

import app.player.PlayerViewParams;

import java.nio.ByteBuffer;
import java.util.Map;

import messaging.MessageCodecs;

import messenger.MessageCodec;

public final class g_2 extends MessageCodecs {
    public static final g_2 INSTANCE = new g_2();

    public static MessageCodec a() {
        return INSTANCE;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        Object value = super.decodeMessage(message);
        if (value instanceof Map && ((Map) value).get("playerId") instanceof Number) {
            return new PlayerViewParams(((Number) ((Map) value).get("playerId")).longValue());
        }
        return value;
    }
}
