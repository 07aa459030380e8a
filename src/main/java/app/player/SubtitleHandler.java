package app.player;

import channels.MethodChannel;


import d0.z0_2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * cueSequence counts cue updates so CueTask can discard encoded bitmaps that a later update
 * superseded.
 */
public final class SubtitleHandler implements d0.m0_2 {
    public int cueSequence;
    public final long playerId;

    public SubtitleHandler(long playerId) {
        this.playerId = playerId;
        this.cueSequence = 0;
    }

    @Override
    public final void l(z0_2 tracks) {
        // Without a channel nothing is posted.
        MethodChannel channel = SubtitleBridge.channel;
        if (channel != null) {
            HashMap item = new HashMap();
            item.put("id", playerId);
            SubtitleBridge.mainHandler.post(new g1.f0_2(channel, playerId, item));
        }
    }

    @Override
    public final void x(f0.c_2 cues) {
        // Incremented for text-only updates too, which also invalidates any pending bitmap work.
        int seq = ++cueSequence;
        StringBuilder textBuilder = new StringBuilder();
        ArrayList bitmaps = new ArrayList();
        p3.g0_2 iterator = cues.a.listIterator(0);

        while (iterator.hasNext()) {
            Object next = iterator.next();
            f0.b_2 cue = (f0.b_2) next;
            CharSequence text = cue.a;
            // A cue with a bitmap contributes no text, even if it has some.
            if (cue.d != null) {
                bitmaps.add(cue);
            } else if (text != null) {
                if (textBuilder.length() > 0) {
                    // Text cues are joined with newlines, with no leading separator.
                    textBuilder.append('\n');
                }

                textBuilder.append(text);
            }
        }

        String str = textBuilder.toString();
        // Text-only updates go out at once with an empty image list; an empty cue list sends ""
        // and no images.
        if (bitmaps.isEmpty()) {
            ArrayList emptyImages = new ArrayList();
            SubtitleBridge.sendCues(playerId, str, emptyImages);
        } else {
            SubtitleBridge.executor.execute(new CueTask(this, bitmaps, seq, playerId, str));
        }

    }
}
