/*
 * Player listener that forwards track changes and cue groups for one player id. Each onCues call
 * bumps cueSequence and joins the text cues. It sends them at once, or hands them with any bitmap
 * cues to a CueTask that checks the sequence before delivering.
 */
package app.player;

import channels.MethodChannel;


import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import com.google.common.collect.UnmodifiableListIterator;

import java.util.ArrayList;
import java.util.HashMap;

public final class SubtitleHandler implements Player.Listener {
    public int cueSequence;
    public final long playerId;

    public SubtitleHandler(long playerId) {
        this.playerId = playerId;
        this.cueSequence = 0;
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        MethodChannel channel = SubtitleBridge.channel;
        if (channel != null) {
            HashMap item = new HashMap();
            item.put("id", playerId);
            // The tracks argument is not forwarded; the posted map holds only the player id.
            SubtitleBridge.mainHandler.post(new g1.TracksChangedTask(channel, playerId, item));
        }
    }

    @Override
    public final void onCues(CueGroup cues) {
        // Incremented on every call, even text-only ones, so a text update also invalidates any
        // bitmap batch still encoding.
        int seq = ++cueSequence;
        StringBuilder textBuilder = new StringBuilder();
        ArrayList bitmaps = new ArrayList();
        UnmodifiableListIterator iterator = cues.cues.listIterator(0);

        while (iterator.hasNext()) {
            Object next = iterator.next();
            Cue cue = (Cue) next;
            CharSequence text = cue.text;
            // A cue with a bitmap goes to the image list and any text it carries is ignored. Text
            // cues are joined with newlines, so A and B become A, a newline, then B.
            if (cue.bitmap != null) {
                bitmaps.add(cue);
            } else if (text != null) {
                if (textBuilder.length() > 0) {
                    textBuilder.append('\n');
                }

                textBuilder.append(text);
            }
        }

        String str = textBuilder.toString();
        if (bitmaps.isEmpty()) {
            ArrayList emptyImages = new ArrayList();
            SubtitleBridge.sendCues(playerId, str, emptyImages);
        } else {
            SubtitleBridge.executor.execute(new CueTask(this, bitmaps, seq, playerId, str));
        }

    }
}
