/*
 * Serves the video channel's calls by building one ExoPlayer per "create", keyed by an increasing
 * id, and sending "play", "seekTo" and "dispose" to the session stored under that id. create lets
 * PlayerConfigurator adjust the builder and track selector. It then registers the player and its
 * SubtitleHandler in SubtitleBridge's shared maps and a PlaybackStatsListener in
 * PlayerConfigurator.trackers, and finally prepares the media with its sidecar subtitles. dispose
 * drops the session and those registrations for the id before releasing the player. Calls whose id
 * is missing or unknown answer success and do nothing.
 */
package a1;

import android.content.Context;
import android.net.Uri;
import android.util.LongSparseArray;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.player.PlaybackSession;
import app.player.PlaybackStatsListener;
import app.player.PlayerConfigurator;
import app.player.SeekTask;
import app.player.SubtitleBridge;
import app.player.SubtitleHandler;

import calls.IncomingCall;

import channels.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messaging.CallHandler;

import messenger.BinaryMessenger;

import platform.ChannelResult;

/**
 * The video player plugin: Dart's "create" (a local file and the sidecar subtitles the player
 * carries: a list of {path, language, label}), "play", "seekTo" and "dispose" {id} arrive on its
 * channel "flutter.io/videoPlayer". A player is built through PlayerConfigurator.configure and
 * registered where the app's Exo code reads it; its session stays in sessions under the id that
 * create answers.
 */
public final class VideoPlayerPlugin implements CallHandler {
    /**
     * Maps each id that create returned to its PlaybackSession; dispose removes the entry, so a
     * later lookup of that id yields null.
     */
    public final LongSparseArray sessions = new LongSparseArray();
    public final Context context;
    /**
     * Ids start at 1 and grow by one per create; they are not reused within one plugin instance,
     * even after dispose.
     */
    public long nextId = 1;

    public VideoPlayerPlugin(Context context, BinaryMessenger messenger) {
        this.context = context;
        // Registering in the constructor means Dart calls reach onMethodCall as soon as the plugin
        // exists; this MethodChannel constructor uses Codecs.INSTANCE.
        new MethodChannel(messenger, "flutter.io/videoPlayer").setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(IncomingCall call, ChannelResult result) {
        // create is handled before the id lookup because it takes no id; its answer is the new id,
        // for example 1 for the first player.
        if (call.method.equals("create")) {
            result.success(create((String) call.argument("path"), (List) call.argument("subtitles")));
            return;
        }
        Number id = (Number) call.argument("id");
        // A missing id or a disposed one gives a null session, and play, seekTo and dispose then
        // still answer success.
        PlaybackSession session = id == null ? null : (PlaybackSession) sessions.get(id.longValue());
        if (call.method.equals("play")) {
            if (session != null) {
                session.player.play();
            }
            result.success(null);
        } else if (call.method.equals("seekTo")) {
            if (session != null) {
                try {
                    // track is "group:track" in the player's current tracks, as exo_text "select" takes it.
                    String[] track = ((String) call.argument("track")).split(":", 2);
                    // For a track of "1:0", this picks group 1 of the current tracks and track 0
                    // within it. A missing argument, a string without a colon, a non-number or an
                    // index out of range throws a RuntimeException, which is answered below as an
                    // error.
                    Tracks.Group group = session.player.getCurrentTracks().getGroups().get(Integer.parseInt(track[0]));
                    TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), Integer.parseInt(track[1]));
                    // SeekTask applies the override and the seek later on the main handler, so
                    // this call answers before they take effect; "play" counts only when it is
                    // exactly true.
                    SubtitleBridge.mainHandler.post(new SeekTask(session, override,
                            ((Number) call.argument("position")).longValue(), Boolean.TRUE.equals(call.argument("play"))));
                } catch (RuntimeException e) {
                    // The error's message is only the exception's simple class name, such as
                    // NumberFormatException, with no details.
                    result.error("videoPlayer", e.getClass().getSimpleName(), null);
                    return;
                }
            }
            result.success(null);
        } else if (call.method.equals("dispose")) {
            if (session != null) {
                dispose(id.longValue(), session);
            }
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * configure must run before build, because the builder's settings are read when the player is
     * built.
     */
    public long create(String path, List subtitles) {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector);
        PlayerConfigurator.configure(context, builder, trackSelector, renderersFactory);
        ExoPlayer player = builder.build();

        ArrayList<MediaItem.SubtitleConfiguration> sidecars = new ArrayList<>();
        if (subtitles != null) {
            for (Object entry : subtitles) {
                Map subtitle = (Map) entry;
                String file = (String) subtitle.get("path");
                // The format comes from the file name and is case-sensitive: "a.vtt" is WebVTT,
                // ".ass" and ".ssa" are SSA, and anything else, such as "a.VTT" or "a.srt", is
                // treated as SubRip. An entry without a path throws NullPointerException.
                String mimeType = file.endsWith(".vtt") ? MimeTypes.TEXT_VTT
                        : file.endsWith(".ass") || file.endsWith(".ssa") ? MimeTypes.TEXT_SSA : MimeTypes.APPLICATION_SUBRIP;
                sidecars.add(new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(new File(file)))
                        .setMimeType(mimeType)
                        .setLanguage((String) subtitle.get("language"))
                        .setLabel((String) subtitle.get("label"))
                        .build());
            }
        }

        // The id is taken only after the player is built and the subtitle list read, so a failure
        // in those steps uses up no id.
        long id = nextId++;
        SubtitleHandler handler = new SubtitleHandler(id);
        player.addListener(handler);
        // The player and handler are published under the id in SubtitleBridge's shared maps;
        // dispose calls SubtitleBridge.release with the same id.
        SubtitleBridge.players.put(id, player);
        SubtitleBridge.listeners.put(id, handler);
        PlaybackStatsListener stats = new PlaybackStatsListener(player);
        player.addAnalyticsListener(stats);
        PlayerConfigurator.trackers.put(id, stats);
        sessions.put(id, new PlaybackSession(player, trackSelector));

        // The media is set and prepared only after every listener and registration is in place, so
        // they see the first events of preparation.
        player.setMediaItem(new MediaItem.Builder().setUri(Uri.fromFile(new File(path))).setSubtitleConfigurations(sidecars).build());
        player.prepare();
        return id;
    }

    public void dispose(long id, PlaybackSession session) {
        // The session and the id's shared entries are dropped, and released is set, before release
        // is called on the player.
        sessions.remove(id);
        SubtitleBridge.release(id);
        PlayerConfigurator.trackers.remove(id);
        session.released = true;
        session.player.release();
    }
}
