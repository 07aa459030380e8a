package app.player;

import channels.MethodChannel;


import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import d0.u0_2;
import d0.y0_2;
import d0.z0_2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import threading.PriorityThreadFactory;

/**
 * Shared static state: players and listeners are keyed by the same player id.
 */
public abstract class SubtitleBridge {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs CueTask encoding in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new PriorityThreadFactory(2));
    public static final HashMap players = new HashMap();
    public static final HashMap listeners = new HashMap();
    public static MethodChannel channel;

    public static void release(long id) {
        k0.c0_2 player = (k0.c0_2) players.remove(id);
        d0.m0_2 listener = (d0.m0_2) listeners.remove(id);
        // Both entries are removed either way; the listener is detached only when both existed.
        if (player != null && listener != null) {
            player.y(listener);
        }

    }

    /**
     * Returns null for cues without a bitmap. Positions are fractions, and -1 marks an unknown y
     * or h.
     */
    public static HashMap cueToMap(f0.b_2 cue) {
        Bitmap bitmap = cue.d;
        if (bitmap == null) {
            return null;
        } else {
            // -Float.MAX_VALUE marks an unset dimension
            float w = cue.j;
            if (w == -3.4028235E38F) {
                // Example: an unset width becomes 0.5, and an unset x then centers it at (1 - 0.5)
                // / 2 = 0.25.
                w = 0.5F;
            }

            float x = cue.h;
            if (x == -3.4028235E38F) {
                x = (1.0F - w) / 2.0F;
            }

            int xAnchor = cue.i;
            // Converts anchored x to the left edge. With x 0.5 and width 0.4, anchor 1 gives 0.3
            // and anchor 2 gives 0.1.
            if (xAnchor == 1) {
                x -= w / 2.0F;
            } else if (xAnchor == 2) {
                x -= w;
            }

            float h = cue.k;
            float y = cue.e;
            // y is kept only when set and cue.f is 0, otherwise it becomes -1. The anchor shift
            // needs a known h.
            if (y != -3.4028235E38F && cue.f == 0) {
                if (h != -3.4028235E38F) {
                    int yAnchor = cue.g;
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
            // PNG is lossless; the quality argument has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            HashMap item = new HashMap();
            item.put("png", stream.toByteArray());
            item.put("x", (double) x);
            item.put("y", (double) y);
            item.put("w", (double) w);
            item.put("h", h == -3.4028235E38F ? -1.0 : (double) h);
            return item;
        }
    }

    public static void sendCues(long playerId, String text, ArrayList bitmaps) {
        MethodChannel ch = channel;
        if (ch != null) {
            // Cues arriving after release are dropped because the id is gone from players.
            if (players.containsKey(playerId)) {
                HashMap payload = new HashMap();
                payload.put("id", playerId);
                payload.put("text", text);
                payload.put("images", bitmaps);
                ch.j("cues", payload, null);
            }
        }
    }

    public static void selectSubtitleTrack(k0.c0_2 player, String id) {
        player.I();
        Object trackSelector = player.i;
        d1.q_2 selector;
        if (trackSelector instanceof d1.q_2) {
            selector = (d1.q_2) trackSelector;
        } else {
            selector = null;
        }

        if (selector != null) {
            player.I();
            // null or "no" takes the branch that passes true for type 3; any other id selects one
            // track.
            if (id != null && !id.equals("no")) {
                // id has the form "groupIndex:trackIndex"
                String[] parts = id.split(":");
                // Ids like "1" or "1:2:3" are ignored; non-numeric parts throw
                // NumberFormatException.
                if (parts.length != 2) {
                    return;
                }

                int groupIndex = Integer.parseInt(parts[0]);
                int trackIndex = Integer.parseInt(parts[1]);
                z0_2 tracks = player.k();
                List groups = tracks.a;
                // Indices refer to the current group list. Out-of-range or non-type-3 targets
                // return silently.
                if (groupIndex < 0 || groupIndex >= groups.size()) {
                    return;
                }

                y0_2 group = (y0_2) groups.get(groupIndex);
                if (group.b.c != 3) {
                    return;
                }

                if (trackIndex < 0 || trackIndex >= group.a) {
                    return;
                }

                d1.k_2 params = selector.e();
                params.e(3, false);
                params.d(new u0_2(group.b, trackIndex));
                selector.n(new d1.l_2(params));
            } else {
                d1.k_2 params = selector.e();
                params.c(3);
                params.e(3, true);
                selector.n(new d1.l_2(params));
            }
        }
    }

    /**
     * Ids are "groupIndex:trackIndex" positions in the current group list, the format
     * selectSubtitleTrack parses. They stay valid only while that list is unchanged.
     */
    public static ArrayList getSubtitleTracks(k0.c0_2 player) {
        ArrayList tracks = new ArrayList();
        List groups = player.k().a;

        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            y0_2 group = (y0_2) groups.get(groupIndex);
            if (group.b.c == 3) {
                for (int t = 0; t < group.a; ++t) {
                    d0.p_2 format = group.b.d[t];
                    HashMap item = new HashMap();
                    item.put("id", groupIndex + ":" + t);
                    item.put("language", format.d);
                    item.put("label", format.b);
                    // Bit 2 of format.e sets forced.
                    item.put("forced", (format.e & 2) != 0);
                    item.put("selected", group.e[t]);
                    item.put("supported", group.d[t] == 4);
                    tracks.add(item);
                }
            }
        }

        return tracks;
    }
}
