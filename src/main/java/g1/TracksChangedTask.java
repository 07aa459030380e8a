package g1;

import channels.MethodChannel;

import java.util.HashMap;

/**
 * Tells Dart that the tracks of a player changed; posted to the main thread by SubtitleHandler.
 */
public final class TracksChangedTask implements Runnable {
    public final MethodChannel channel;
    public final long playerId;
    public final HashMap item;

    public TracksChangedTask(MethodChannel channel, long playerId, HashMap item) {
        this.channel = channel;
        this.playerId = playerId;
        this.item = item;
    }

    @Override
    public final void run() {
        channel.invokeMethod("tracksChanged", item, null);
    }
}
