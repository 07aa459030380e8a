/*
 * Shared static bridge between ExoPlayer subtitle state and a MethodChannel. It holds per-id
 * player and listener maps, a main-thread Handler and a single-thread executor; SubtitleHandler
 * and CueTask use the last two to encode bitmap cues off the main thread and deliver them back.
 * cueToMap turns one cue into PNG bytes plus geometry, and sendCues sends results only for ids
 * still registered. The track methods list text tracks as groupIndex:trackIndex ids and select a
 * track by the same id.
 */
package app.player;

import channels.MethodChannel;


import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import threading.PriorityThreadFactory;

public abstract class SubtitleBridge {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so bitmap encodings run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new PriorityThreadFactory(2));
    public static final HashMap players = new HashMap();
    public static final HashMap listeners = new HashMap();
    public static MethodChannel channel;

    /**
     * Removes both entries for the id. The listener is detached only when both a player and a
     * listener were registered; an unknown id does nothing.
     */
    public static void release(long id) {
        ExoPlayer player = (ExoPlayer) players.remove(id);
        Player.Listener listener = (Player.Listener) listeners.remove(id);
        if (player != null && listener != null) {
            player.removeListener(listener);
        }

    }

    public static HashMap cueToMap(Cue cue) {
        Bitmap bitmap = cue.bitmap;
        if (bitmap == null) {
            return null;
        } else {
            // -Float.MAX_VALUE marks an unset dimension
            float w = cue.size;
            // An unset size defaults to half the width, and an unset position then centers it: w =
            // 0.5 gives x = (1 - 0.5) / 2 = 0.25.
            if (w == -3.4028235E38F) {
                w = 0.5F;
            }

            float x = cue.position;
            if (x == -3.4028235E38F) {
                x = (1.0F - w) / 2.0F;
            }

            int xAnchor = cue.positionAnchor;
            // Anchor 1 subtracts half the width and anchor 2 the full width; for example, position
            // 0.5, size 0.4 and anchor 1 give x = 0.3.
            if (xAnchor == 1) {
                x -= w / 2.0F;
            } else if (xAnchor == 2) {
                x -= w;
            }

            float h = cue.bitmapHeight;
            float y = cue.line;
            // y is kept only when set and cue.lineType is LINE_TYPE_FRACTION, otherwise it becomes -1. The anchor shift
            // needs a known h.
            if (y != Cue.DIMEN_UNSET && cue.lineType == Cue.LINE_TYPE_FRACTION) {
                // When the height is unset, the line value is kept but not shifted by its anchor.
                if (h != -3.4028235E38F) {
                    int yAnchor = cue.lineAnchor;
                    if (yAnchor == 1) {
                        y -= h / 2.0F;
                    } else if (yAnchor == 2) {
                        y -= h;
                    }
                }
            } else {
                y = -1.0F;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument does not change the output; the encoded
            // bytes are sent as a byte array under png.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            HashMap item = new HashMap();
            item.put("png", stream.toByteArray());
            item.put("x", (double) x);
            item.put("y", (double) y);
            item.put("w", (double) w);
            // An unset height is sent as -1, the same marker y uses when the line cannot be used.
            item.put("h", h == -3.4028235E38F ? -1.0 : (double) h);
            return item;
        }
    }

    public static void sendCues(long playerId, String text, ArrayList bitmaps) {
        MethodChannel ch = channel;
        if (ch != null) {
            // Ids removed by release are skipped here, so late cue results for a released player
            // are not sent.
            if (players.containsKey(playerId)) {
                HashMap payload = new HashMap();
                payload.put("id", playerId);
                payload.put("text", text);
                payload.put("images", bitmaps);
                ch.invokeMethod("cues", payload, null);
            }
        }
    }

    public static void selectSubtitleTrack(ExoPlayer player, String id) {
        Object trackSelector = player.getTrackSelector();
        DefaultTrackSelector selector;
        if (trackSelector instanceof DefaultTrackSelector) {
            selector = (DefaultTrackSelector) trackSelector;
        } else {
            selector = null;
        }

        if (selector != null) {
            // Null or "no" turns subtitles off: text overrides are cleared and the text type is
            // disabled.
            if (id != null && !id.equals("no")) {
                // id has the form "groupIndex:trackIndex"
                String[] parts = id.split(":");
                if (parts.length != 2) {
                    return;
                }

                // Non-numeric parts make Integer.parseInt throw NumberFormatException out of this
                // method. Out-of-range indexes or a non-text group return without changing the
                // selection.
                int groupIndex = Integer.parseInt(parts[0]);
                int trackIndex = Integer.parseInt(parts[1]);
                List groups = player.getCurrentTracks().getGroups();
                if (groupIndex < 0 || groupIndex >= groups.size()) {
                    return;
                }

                Tracks.Group group = (Tracks.Group) groups.get(groupIndex);
                if (group.getType() != C.TRACK_TYPE_TEXT) {
                    return;
                }

                if (trackIndex < 0 || trackIndex >= group.length) {
                    return;
                }

                DefaultTrackSelector.Parameters.Builder params = selector.buildUponParameters();
                params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                // Text is re-enabled first because the "no" path disables the type; the override
                // then picks exactly one track in the chosen group.
                params.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex));
                selector.setParameters(params.build());
            } else {
                DefaultTrackSelector.Parameters.Builder params = selector.buildUponParameters();
                params.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                selector.setParameters(params.build());
            }
        }
    }

    public static ArrayList getSubtitleTracks(ExoPlayer player) {
        ArrayList tracks = new ArrayList();
        List groups = player.getCurrentTracks().getGroups();

        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            Tracks.Group group = (Tracks.Group) groups.get(groupIndex);
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int t = 0; t < group.length; ++t) {
                    Format format = group.getTrackFormat(t);
                    HashMap item = new HashMap();
                    // groupIndex counts every group, not only text ones. With groups video, audio
                    // and a two-track text group, the ids are 2:0 and 2:1, the form that
                    // selectSubtitleTrack parses.
                    item.put("id", groupIndex + ":" + t);
                    item.put("language", format.language);
                    item.put("label", format.label);
                    item.put("forced", (format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0);
                    item.put("selected", group.isTrackSelected(t));
                    // Only FORMAT_HANDLED counts as supported; any other support level reports
                    // false.
                    item.put("supported", group.getTrackSupport(t) == C.FORMAT_HANDLED);
                    tracks.add(item);
                }
            }
        }

        return tracks;
    }
}
