/*
 * Owns one LibVLC MediaPlayer and its Media for a view id. It routes video either to a Flutter
 * texture surface or to one of several VLCVideoLayout views, and forwards player events to the
 * plugin's method channel. openMedia builds the player and starts it once an output is available.
 * attachView and attachPlayer move output between views, with a delayed retry and layout listeners
 * covering views that are not yet laid out. The fields are shared with OpenMediaTask,
 * VlcPlatformView and the layout listener, and stop resets them and hands release to the plugin
 * executor.
 */
package app.device;

import functions.ExecutorTask;

import app.common.CommonUtils;

import java.util.Collections;

import core.ErrorResult;

import collections.MapBuilder;

import core.KeyValue;


import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.io.Serializable;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VlcPlayerSession implements MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {
    public final VlcPlayerPlugin plugin;
    public final int viewId;
    /**
     * Incremented by stop; OpenMediaTask compares its captured copy against it to skip opens that
     * a stop superseded.
     */
    public int generation;
    public TextureRegistry.SurfaceProducer surfaceProducer;
    public VLCVideoLayout videoLayout;
    public Media media;
    public MediaPlayer player;
    /**
     * Number of video outputs last reported by the player, reset to 0 on open and stop; a value
     * above 0 gates the track toggles and the delayed state task.
     */
    public int voutCount;
    /**
     * True from open until a buffering event reports 100 percent.
     */
    public boolean buffering;
    public boolean playing;
    public String scaleMode;
    /**
     * Set when openMedia found neither a surface nor a sized view; attachView clears it and starts
     * playback, and stop clears it.
     */
    public boolean awaitingLayout;
    /**
     * Posted 1200 ms after an open that found no output, and removed when attachView or stop
     * supersedes it.
     */
    public final PlayerStateTask retryPlay;
    /**
     * Holds KeyValue pairs of layout and fit in attach order; VlcPlatformView falls back to the
     * last entry.
     */
    public final java.util.ArrayList attachedViews;
    /**
     * Layout the player is currently attached to, which attachPlayer uses to detect a move to a
     * different view.
     */
    public VLCVideoLayout attachedLayout;

    public VlcPlayerSession(VlcPlayerPlugin plugin, int viewId) {
        this.plugin = plugin;
        this.viewId = viewId;
        this.retryPlay = new PlayerStateTask(this, 1);
        this.attachedViews = new java.util.ArrayList();
    }

    /**
     * Replaces player and media with new ones built on instance, resets voutCount, buffering and
     * playing, and starts playback at once when a texture surface or a laid-out view is available.
     */
    public final void openMedia(LibVLC instance, String uri, String userAgent, boolean hardwareDecoding, boolean lowRam, int subtitleScale, int fontColor) {
        MediaPlayer mediaPlayer = new MediaPlayer(instance);
        player = mediaPlayer;
        mediaPlayer.setEventListener(this);
        // Strings without a scheme are treated as plain paths
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        Media media;
        // A string such as "/sdcard/a.mp4" has no scheme, so it is passed as a path string rather
        // than as a Uri.
        if (scheme != null && scheme.length() != 0) {
            media = new Media(instance, parsed);
        } else {
            media = new Media(instance, uri);
        }
        media.setHWDecoderEnabled(hardwareDecoding, false);
        // Low-RAM devices get a smaller network cache: 1000 instead of 1500, in milliseconds per
        // the VLC option.
        media.addOption(lowRam ? ":network-caching=1000" : ":network-caching=1500");
        media.addOption(":clock-jitter=0");
        media.addOption(":clock-synchro=0");
        // An empty userAgent adds no header option; a null one would throw on length().
        if (userAgent.length() > 0) {
            media.addOption(":http-user-agent=".concat(userAgent));
        }
        media.addOption(":sub-text-scale=" + subtitleScale);
        media.addOption(":freetype-color=" + fontColor);
        media.addOption(":freetype-outline-thickness=4");
        mediaPlayer.setMedia(media);
        this.media = media;
        voutCount = 0;
        buffering = true;
        playing = false;
        Log.i("AlpaVlc", "open hardware=" + hardwareDecoding + " lowRam=" + lowRam);
        // A texture surface takes priority over any view.
        if (attachSurface(mediaPlayer)) {
            mediaPlayer.play();
            return;
        }
        VLCVideoLayout layout = videoLayout;
        // A view with zero width or height cannot take the output yet.
        if (layout != null && layout.getWidth() > 0 && layout.getHeight() > 0) {
            attachPlayer(layout);
            mediaPlayer.play();
        } else {
            // Playback starts once a laid-out view is attached, or when the retry fires
            awaitingLayout = true;
            if (layout != null) {
                layout.addOnLayoutChangeListener(new VideoLayoutAttachListener(this, mediaPlayer, layout));
            }
            plugin.mainHandler.postDelayed(retryPlay, 1200L);
        }
    }

    /**
     * Routes output to the Flutter texture surface when a producer with a surface exists, and
     * returns false otherwise so openMedia falls back to views. Views already on the vout are
     * detached first, the window is set to a fixed 1920x1080, and this session is registered for
     * new-layout callbacks.
     */
    public final boolean attachSurface(MediaPlayer mediaPlayer) {
        Surface surface;
        TextureRegistry.SurfaceProducer producer = surfaceProducer;
        if (producer == null || (surface = producer.getSurface()) == null) {
            return false;
        }
        org.videolan.libvlc.interfaces.IVLCVout vlcVout = mediaPlayer.getVLCVout();
        if (vlcVout.areViewsAttached()) {
            vlcVout.detachViews();
        }
        vlcVout.setVideoSurface(surface, null);
        vlcVout.setWindowSize(1920, 1080);
        vlcVout.attachViews(this);
        mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        return true;
    }

    /**
     * Records layout as the newest entry of attachedViews and as the active layout with its fit,
     * then attaches the player if one exists. Without a player only this bookkeeping happens, and
     * openMedia later finds videoLayout. An unsized layout defers to a VideoLayoutAttachListener,
     * which calls back here once it is sized.
     */
    public final void attachView(VLCVideoLayout layout, String fit) {
        ViewMatchPredicate predicate = new ViewMatchPredicate(layout, 1);
        z4.j_2.b0(attachedViews, predicate);
        attachedViews.add(new KeyValue(layout, fit));
        videoLayout = layout;
        scaleMode = fit;

        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        if (layout.getWidth() <= 0 || layout.getHeight() <= 0) {
            layout.addOnLayoutChangeListener(new VideoLayoutAttachListener(this, currentPlayer, layout));
            return;
        }
        attachPlayer(layout);
        // If openMedia was waiting for a view, this attach is what starts playback, and it cancels
        // the retry.
        if (awaitingLayout) {
            awaitingLayout = false;
            plugin.mainHandler.removeCallbacks(retryPlay);
            MediaPlayer ready = player;
            if (ready != null) {
                ready.play();
                return;
            }
            return;
        }
        // Toggle the video track to make the player redraw into the view
        if (voutCount == 0 && currentPlayer.isPlaying()) {
            currentPlayer.setVideoTrackEnabled(false);
            currentPlayer.setVideoTrackEnabled(true);
        }
    }

    /**
     * Detaches the player from whatever it showed and attaches it to layout with the scale for
     * scaleMode: "cover" maps to SURFACE_FIT_SCREEN, "fill" to SURFACE_FILL, and any other value
     * or null to SURFACE_BEST_FIT.
     */
    public final void attachPlayer(VLCVideoLayout layout) {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer == null) {
            return;
        }
        VLCVideoLayout previous = attachedLayout;
        boolean movedLayout = previous != null && previous != layout;
        // Any throwable from detaching is ignored, so the attach below still runs.
        try {
            mediaPlayer.detachViews();
        } catch (Throwable ignored) {
        }
        mediaPlayer.attachViews(layout, null, true, false);
        mediaPlayer.setVideoScale(CommonUtils.equalsNullSafe(scaleMode, "cover") ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN : CommonUtils.equalsNullSafe(scaleMode, "fill") ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        attachedLayout = layout;
        Log.i("AlpaVlc", "attach moved=" + movedLayout + " vout=" + voutCount + " playing=" + mediaPlayer.isPlaying() + " size=" + layout.getWidth() + "x" + layout.getHeight() + " views=" + attachedViews.size());
        // The video track is toggled only for a move between two different layouts with active
        // output and playback; a first attach, where attachedLayout is null, skips it.
        if (movedLayout && voutCount > 0 && mediaPlayer.isPlaying()) {
            mediaPlayer.setVideoTrackEnabled(false);
            mediaPlayer.setVideoTrackEnabled(true);
        }
    }

    /**
     * Builds a snapshot map of playback state and decoder statistics, or returns null when there
     * is no player. Missing media or stats report 0 for the picture and buffer counts, and a
     * failed or absent current track reports a null codec and a 0 size.
     */
    public final Map getPlaybackInfo() {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer == null) {
            return null;
        }
        Media media = this.media;
        IMedia.Stats stats = media == null ? null : media.getStats();
        Object result = null;
        try {
            result = mediaPlayer.getCurrentVideoTrack();
        } catch (Throwable throwable) {
            result = new ErrorResult(throwable);
        }
        IMedia.VideoTrack track = (IMedia.VideoTrack) (result instanceof ErrorResult ? null : result);
        // fps is frameRateNum / frameRateDen, e.g. 30000/1001 gives about 29.97; a zero
        // denominator gives 0.0 instead of dividing.
        double fps = track != null && track.frameRateDen > 0 ? ((double) track.frameRateNum) / ((double) track.frameRateDen) : 0.0;
        // audioTracks counts only the entries mapTracks keeps, not the raw array length.
        return MapBuilder.of(new KeyValue[]{new KeyValue("positionMs", mediaPlayer.getTime()), new KeyValue("playing", playing), new KeyValue("buffering", buffering), new KeyValue("vout", voutCount), new KeyValue("videoTracks", mediaPlayer.getVideoTracksCount()), new KeyValue("audioTracks", mapTracks(mediaPlayer.getAudioTracks()).size()), new KeyValue("audioTrack", mediaPlayer.getAudioTrack()), new KeyValue("displayed", stats == null ? 0 : stats.displayedPictures), new KeyValue("lost", stats == null ? 0 : stats.lostPictures), new KeyValue("decodedVideo", stats == null ? 0 : stats.decodedVideo), new KeyValue("playedAudio", stats == null ? 0 : stats.playedAbuffers), new KeyValue("codec", track == null ? null : track.originalCodec != null ? track.originalCodec : track.codec), new KeyValue("width", track == null ? 0 : track.width), new KeyValue("height", track == null ? 0 : track.height), new KeyValue("fps", fps)});
    }

    /**
     * Lists audio and subtitle tracks through mapTracks, each with its selected id; with no player
     * it returns an empty map rather than null.
     */
    public final Map getTracks() {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer == null) {
            return Collections.EMPTY_MAP;
        }
        return MapBuilder.of(new KeyValue[]{new KeyValue("audio", mapTracks(mediaPlayer.getAudioTracks())), new KeyValue("audioSelected", mediaPlayer.getAudioTrack()), new KeyValue("subtitles", mapTracks(mediaPlayer.getSpuTracks())), new KeyValue("subtitleSelected", mediaPlayer.getSpuTrack())});
    }

    /**
     * Turns track descriptions into id/name maps and treats a null array as empty. For example,
     * ids -1, 1 and 2 give two maps, for 1 and 2.
     */
    public static java.util.ArrayList mapTracks(MediaPlayer.TrackDescription[] tracks) {
        MediaPlayer.TrackDescription[] snapshot = tracks == null ? new MediaPlayer.TrackDescription[0] : tracks;
        java.util.ArrayList visible = new java.util.ArrayList();
        // Negative ids mark the "disabled" entry
        for (MediaPlayer.TrackDescription track : snapshot) {
            if (track.id >= 0) {
                visible.add(track);
            }
        }
        java.util.ArrayList mapped = new java.util.ArrayList(visible.size());
        for (Object item : visible) {
            MediaPlayer.TrackDescription track = (MediaPlayer.TrackDescription) item;
            mapped.add(MapBuilder.of(new KeyValue[]{new KeyValue("id", track.id), new KeyValue("name", track.name)}));
        }
        return mapped;
    }

    public final void sendEvent(String type, Serializable value) {
        // While plugin.active is set, no events reach the channel.
        if (plugin.active) {
            return;
        }
        // Each event carries viewId, type and value, and null is passed as the reply callback.
        plugin.channel.invokeMethod("event", MapBuilder.of(new KeyValue[]{new KeyValue("id", viewId), new KeyValue("type", type), new KeyValue("value", value)}), null);
    }

    /**
     * Maps each handled event type to one named channel event, updating playing, buffering and
     * voutCount on the way; unhandled types are dropped. Types 260, 261, 265 and 266 set playing,
     * while 276, 277 and 278 all send a bare "tracks" event.
     */
    @Override
    public final void onEvent(org.videolan.libvlc.interfaces.AbstractVLCEvent abstractVLCEvent) {
        MediaPlayer.Event event = (MediaPlayer.Event) abstractVLCEvent;
        int type = event.type;
        if (type != 260) {
            if (type != 261) {
                if (type != 265) {
                    if (type != 266) {
                        if (type != 267) {
                            if (type != 259) {
                                if (type != 273) {
                                    if (type != 274) {
                                        if (type == 276 || type == 277 || type == 278) {
                                            sendEvent("tracks", null);
                                            return;
                                        }
                                        return;
                                    }
                                    voutCount = event.getVoutCount();
                                    Log.i("AlpaVlc", "vout=" + voutCount);
                                    sendEvent("vout", voutCount);
                                    // Once output exists, a PlayerStateTask is posted 300 ms
                                    // later.
                                    if (voutCount > 0) {
                                        plugin.mainHandler.postDelayed(new PlayerStateTask(this, 0), 300L);
                                        return;
                                    }
                                    return;
                                }
                                sendEvent("length", event.getLengthChanged());
                                return;
                            }
                            // buffering stays true until the reported percentage reaches 100; for
                            // example, 99.5 keeps it true.
                            buffering = event.getBuffering() < 100.0f;
                            sendEvent("buffering", (double) event.getBuffering());
                            return;
                        }
                        sendEvent("time", event.getTimeChanged());
                        return;
                    }
                    playing = false;
                    Log.w("AlpaVlc", "error");
                    sendEvent("error", null);
                    return;
                }
                playing = false;
                sendEvent("ended", null);
                return;
            }
            playing = false;
            sendEvent("paused", null);
            return;
        }
        playing = true;
        sendEvent("playing", null);
    }

    @Override
    public final void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width > 0 && height > 0) {
            Log.i("AlpaVlc", "layout " + width + "x" + height);
        }
    }

    /**
     * Resets the session state and detaches output, then releases the player through
     * MediaReleaseTask on the plugin executor, and finally dispatches action if one is given.
     * Fields are cleared before the release, so accessors such as getTracks already see no player.
     */
    public final void stop(PlayerReleaseAction action) {
        // Bumping the generation invalidates open tasks that are still queued
        generation++;
        attachedLayout = null;
        plugin.mainHandler.removeCallbacks(retryPlay);
        awaitingLayout = false;
        MediaPlayer mediaPlayer = player;
        Media activeMedia = media;
        player = null;
        media = null;
        playing = false;
        voutCount = 0;
        if (mediaPlayer != null) {
            // Removing the listener first keeps late events from the released player from reaching
            // the channel or touching state.
            mediaPlayer.setEventListener(null);
            try {
                mediaPlayer.getVLCVout().detachViews();
            } catch (Throwable ignored) {
            }
            try {
                mediaPlayer.detachViews();
            } catch (Throwable ignored) {
            }
            plugin.runOnExecutor(new MediaReleaseTask(this, mediaPlayer, activeMedia, 0));
        }
        if (action != null) {
            dispatch(action);
        }
    }

    /**
     * Wraps function in a LoggingRunnable and hands it to the plugin executor; if execute throws,
     * a second wrapper is posted to the main handler.
     */
    public final void dispatch(ExecutorTask function) {
        Object executor_result;
        VlcPlayerPlugin plugin_result = this.plugin;
        try {
            plugin_result.executor.execute(new LoggingRunnable(function, 1));
            executor_result = kotlin.Unit.INSTANCE;
        } catch (Throwable throwable) {
            executor_result = new ErrorResult(throwable);
        }
        // Fall back to the main thread when the executor rejects the task
        if (executor_result instanceof ErrorResult) {
            plugin_result.mainHandler.post(new LoggingRunnable(function, 2));
        }
    }
}
