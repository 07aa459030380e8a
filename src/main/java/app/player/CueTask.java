/*
 * Turns bitmap subtitle cues into maps off the main thread and hands the result back for delivery.
 * SubtitleHandler.onCues queues a mode-0 task on SubtitleBridge.executor. That task encodes each
 * cue with SubtitleBridge.cueToMap and posts a mode-1 task to SubtitleBridge.mainHandler. The
 * mode-1 task passes the text and images to SubtitleBridge.sendCues only if its sequence still
 * matches the owner's cueSequence.
 */
package app.player;

import android.util.Log;

import androidx.media3.common.text.Cue;

import java.util.ArrayList;
import java.util.HashMap;

public final class CueTask implements Runnable {
    public final SubtitleHandler owner;
    public final int sequence;
    public final long playerId;
    public final String text;
    /**
     * Set by whichever constructor ran: 0 encodes and 1 delivers; the two constructors differ only
     * in argument order.
     */
    public final int mode;
    public final ArrayList bitmaps;

    public CueTask(SubtitleHandler owner, ArrayList bitmaps, int sequence, long playerId, String text) {
        this.mode = 0;
        this.owner = owner;
        this.bitmaps = bitmaps;
        this.sequence = sequence;
        this.playerId = playerId;
        this.text = text;
    }

    public CueTask(SubtitleHandler owner, int sequence, long playerId, String text, ArrayList bitmaps) {
        this.mode = 1;
        this.owner = owner;
        this.sequence = sequence;
        this.playerId = playerId;
        this.text = text;
        this.bitmaps = bitmaps;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // background: encode bitmap cues, then deliver them on the main thread
                ArrayList images = new ArrayList();
                ArrayList source = this.bitmaps;
                int size = source.size();
                int index = 0;

                while (index < size) {
                    Object next = source.get(index);
                    index++;
                    Cue cue = (Cue) next;

                    try {
                        HashMap item = SubtitleBridge.cueToMap(cue);
                        if (item != null) {
                            images.add(item);
                        }
                    } catch (RuntimeException | OutOfMemoryError e) {
                        Log.w("AlpaExo", "subtitle bitmap skipped", e);
                    }
                }

                SubtitleBridge.mainHandler.post(new CueTask(this.owner, this.sequence, this.playerId, this.text, images));
                break;
            default:
                // drop results superseded by newer cues
                int currentSequence = owner.cueSequence;
                // For example, if cues with sequence 3 are still encoding when sequence 4 arrives,
                // the sequence-3 result is discarded here.
                if (sequence == currentSequence) {
                    SubtitleBridge.sendCues(playerId, text, bitmaps);
                }
        }

    }
}
