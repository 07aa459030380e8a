package app.device;

import calls.IncomingCall;

import io.flutter.view.TextureRegistry;

import java.util.List;

import messaging.CallHandler;

import org.videolan.libvlc.MediaPlayer;

import platform.ChannelResult;
import platform.RestorationChannel;

/**
 * Mode 0 is the surface producer's callback of a VLC session: a new surface is attached to the
 * session's player, a cleaned-up one detached. Mode 10 answers the restoration channel's calls.
 */
public final class ModeCallback implements TextureRegistry.SurfaceProducer.Callback, CallHandler {
    public final int mode;
    public final Object target;

    public ModeCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onSurfaceAvailable() {
        VlcPlayerSession session = (VlcPlayerSession) target;
        MediaPlayer player = session.player;
        if (player != null) {
            session.attachSurface(player);
        }
    }

    @Override
    public void onSurfaceCleanup() {
        MediaPlayer player = ((VlcPlayerSession) target).player;
        if (player != null) {
            player.getVLCVout().detachViews();
        }
    }

    @Override
    public void onMethodCall(IncomingCall call, ChannelResult result) {
        RestorationChannel channel = (RestorationChannel) target;
        switch (call.method) {
            case "put":
                channel.restorationData = toBytes(call.arguments);
                result.success(null);
                break;
            case "get":
                channel.awaitingRestoration = true;
                // Until the engine has handed over its saved data, the answer waits.
                if (channel.hasRestoredData || !channel.enabled) {
                    result.success(RestorationChannel.buildRestorationMessage(channel.restorationData));
                } else {
                    channel.pendingResult = result;
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /** Restoration data arrives as bytes, or as the list of numbers the JSON codec makes of them. */
    public static byte[] toBytes(Object data) {
        if (data == null || data instanceof byte[]) {
            return (byte[]) data;
        }
        List numbers = (List) data;
        byte[] bytes = new byte[numbers.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = ((Number) numbers.get(i)).byteValue();
        }
        return bytes;
    }
}
