/*
 * Creates platform views from one of three sources, and the branch create takes is fixed by the
 * constructor. Mode 0 looks up a VlcPlayerSession by the integer "id" in a map argument and wraps
 * it in a VlcPlatformView with the "fit" string. Mode 1 reads a PlayerViewParams and takes the
 * ExoPlayer stored under its playerId in the plugin's sessions. Mode 2 takes an Integer identifier
 * and fetches an instance from source, accepting either a platform view or a plain View.
 */
package app.device;

import a1.VideoPlayerPlugin;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import messaging.MessageCodecs;
import messenger.MessageCodec;

import androidx.media3.exoplayer.ExoPlayer;

import app.player.PlaybackSession;
import app.player.PlayerViewParams;

/**
 * mode picks how create reads args and which source it uses: 0 a VlcPlayerPlugin, 1 a VideoPlayerPlugin, 2 a
 * w4.c_2. It is set once by the constructor used.
 */
public final class VlcViewFactory {
    public Object source;
    public int mode;
    /**
     * Codec for creation arguments: modes 0 and 2 use MessageCodecs.INSTANCE, and mode 1 uses the
     * codec from t4.g_2.a().
     */
    public final MessageCodec createArgsCodec;


    public VlcViewFactory(MessageCodec codec) {
        this.createArgsCodec = codec;
    }

    public VlcViewFactory(VlcPlayerPlugin plugin) {
        this(MessageCodecs.INSTANCE);
        mode = 0;
        source = plugin;
    }

    public VlcViewFactory(VideoPlayerPlugin videoPlayer) {
        this(t4.g_2.a());
        mode = 1;
        source = videoPlayer;
    }

    public VlcViewFactory(w4.c_2 instances) {
        this(MessageCodecs.INSTANCE);
        mode = 2;
        source = instances;
    }

    public io.flutter.plugin.platform.g_2 create(Context context, Object args) {
        switch (mode) {
            case 0: {
                VlcPlayerPlugin plugin = (VlcPlayerPlugin) source;
                Object session;
                HashMap hashMap = plugin.players;
                String vlcStr = null;

                Map rawParams = null;
                // Malformed arguments are tolerated: a non-map args, a non-number id or a
                // non-string fit leave the value null, and a null or unknown id yields a view
                // without a session.
                if (args instanceof Map) {
                    rawParams = (Map) args;
                }

                Object vlcIdObj = null;
                if (rawParams != null) {
                    vlcIdObj = rawParams.get("id");
                }

                Number vlcIdNum = null;
                if (vlcIdObj instanceof Number) {
                    vlcIdNum = (Number) vlcIdObj;
                }

                // A number id is truncated to int; for example, 3.0 from the codec becomes key 3.
                session = hashMap.get(vlcIdNum != null ? Integer.valueOf(vlcIdNum.intValue()) : null);
                io.flutter.plugin.platform.g_2 platformView;
                Object vlcObj2 = null;
                if (rawParams != null) {
                    vlcObj2 = rawParams.get("fit");
                }

                if (vlcObj2 instanceof String) {
                    vlcStr = (String) vlcObj2;
                }

                platformView = new VlcPlatformView(plugin, (VlcPlayerSession) session, vlcStr);

                return platformView;
            }

            case 1: {
                // A ClassCastException follows if args is not a PlayerViewParams.
                PlayerViewParams params = (PlayerViewParams) args;
                // args must be non-null, and playerId must be registered, or reading player from the
                // lookup result throws.
                Objects.requireNonNull(params);
                Object players = ((VideoPlayerPlugin) source).sessions;
                long playerId = params.playerId;
                LongSparseArray longSparseArray = (LongSparseArray) players;
                ExoPlayer player = ((PlaybackSession) longSparseArray.get(playerId)).player;
                return new u4.b_2(context, player);
            }

            default: {
                // The identifier must be an Integer; a null one logs a warning and returns null
                // instead of a view.
                Integer identifier = (Integer) args;
                io.flutter.plugin.platform.g_2 platformView;
                Object instance;
                if (identifier != null) {
                    instance = ((w4.c_2) source).e(identifier.intValue());
                    // A platform view instance is returned as is, and a plain View is wrapped in
                    // u4.b_2. Anything else, including a null instance, throws
                    // IllegalStateException.
                    if (instance instanceof io.flutter.plugin.platform.g_2) {
                        platformView = (io.flutter.plugin.platform.g_2) instance;
                    } else {
                        if (!(instance instanceof View)) {
                            throw new IllegalStateException("Unable to find a PlatformView or View instance: " + args + ", " + instance);
                        }
                        platformView = new u4.b_2((View) instance);
                    }
                } else {
                    logging.AppLog.warn("An identifier is required to retrieve a View instance.");
                    platformView = null;
                }
                return platformView;
            }
        }
    }

}
