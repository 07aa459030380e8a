package app.player;

import android.util.Log;

import d0.c1_2;
import d0.y0_2;
import d0.z0_2;

import java.util.HashMap;

/**
 * Counters only grow or stay set for the listener's lifetime; nothing here resets them, so each
 * playback needs a new listener.
 */
public final class PlaybackStatsListener implements l0.b_2 {
    public final k0.c0_2 player;
    public boolean firstFrame = false;
    public int droppedFrames = 0;
    public boolean audioFailed = false;
    public int width = 0;
    public int height = 0;
    public float frameRate = 0f;
    public String mime;

    public PlaybackStatsListener(k0.c0_2 player) {
        this.player = player;
    }

    @Override
    public final void e(String name) {
        Log.i("AlpaExo", "video decoder=" + name);
    }

    @Override
    public final void f(int count) {
        // Adds, so repeated callbacks sum the dropped frames.
        droppedFrames += count;
    }

    @Override
    public final void h() {
        firstFrame = true;
    }

    @Override
    public final void j() {
        // Sticky: either j or k sets it, and only a new listener starts clear.
        audioFailed = true;
    }

    @Override
    public final void k() {
        audioFailed = true;
    }

    @Override
    public final void l(d0.p_2 f) {
        mime = f.o;
        width = f.v;
        height = f.w;
        frameRate = f.z;
    }

    /**
     * Keys are conditional. hasVideo, hasAudio and audioOk need a non-empty track list. The
     * display keys need both dimensions positive. mime, width, height and fps need l to have run.
     */
    public final HashMap getStats() {
        HashMap map = new HashMap();
        map.put("positionMs", player.h());
        player.I();
        map.put("bufferedMs", g0.i0_2.c0(player.g0_3.r));
        map.put("buffering", player.o() == 2);
        map.put("wantsPlay", player.n());
        map.put("suppressed", player.p() != 0);
        map.put("firstFrame", firstFrame);
        map.put("dropped", droppedFrames);
        player.I();
        k0.c_2 counters = player.W;
        if (counters != null) {
            // synchronizes with the renderer thread before reading the counters
            synchronized (counters) {
            }
            map.put("rendered", counters.e);
        }
        z0_2 tracks = player.k();
        if (!tracks.a.isEmpty()) {
            boolean hasVideo = false;
            boolean hasAudio = false;
            boolean audioRendered = false;
            p3.g0_2 iterator = tracks.a.listIterator(0);

            while (iterator.hasNext()) {
                y0_2 group = (y0_2) iterator.next();
                int type = group.b.c;
                if (type == 2) {
                    hasVideo = true;
                } else if (type == 1) {
                    hasAudio = true;
                    if (group.a()) {
                        audioRendered = true;
                    }
                }
            }

            map.put("hasVideo", hasVideo);
            map.put("hasAudio", hasAudio);
            // True only when some type-1 group passed group.a() and neither j nor k has fired.
            map.put("audioOk", audioRendered && !audioFailed);
        }

        player.I();
        c1_2 size = player.e0;
        if (size.a > 0 && size.b > 0) {
            float pixelRatio = size.c;
            // Written as !(x > 0) so NaN falls back to 1, as do zero and negatives.
            if (!(pixelRatio > 0.0F)) {
                pixelRatio = 1.0F;
            }

            // Example: 1440 at ratio 0.75 gives 1080; max(1, ...) turns a product that rounds to 0
            // into 1.
            map.put("displayWidth", Math.max(1, Math.round((float) size.a * pixelRatio)));
            map.put("displayHeight", size.b);
        }

        String mime = this.mime;
        if (mime != null) {
            map.put("mime", mime);
            map.put("width", width);
            map.put("height", height);
            map.put("fps", (double) frameRate);
        }

        return map;
    }
}
