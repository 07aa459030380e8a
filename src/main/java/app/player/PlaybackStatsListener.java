/*
 * Collects playback diagnostics from ExoPlayer analytics callbacks and merges them with live
 * player queries into one map. The callbacks record sticky flags for first frame and audio
 * failure, add up dropped frames and keep the latest video input format. getStats reads those
 * fields together with the player's current position, buffer, tracks and video size on each call.
 * The fields start at their defaults, so a call before any callback reports no first frame and
 * zero drops, and leaves out the format keys.
 */
package app.player;

import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.google.common.collect.UnmodifiableListIterator;

import java.util.HashMap;

public final class PlaybackStatsListener implements AnalyticsListener {
    public final ExoPlayer player;
    public boolean firstFrame = false;
    /**
     * Sum of every count reported by onDroppedVideoFrames; nothing in this class resets it.
     */
    public int droppedFrames = 0;
    public boolean audioFailed = false;
    public int width = 0;
    public int height = 0;
    public float frameRate = 0f;
    /**
     * Null until the first onVideoInputFormatChanged; getStats treats it as the signal that width,
     * height and frameRate have been filled.
     */
    public String mime;

    public PlaybackStatsListener(ExoPlayer player) {
        this.player = player;
    }

    @Override
    public final void onVideoDecoderInitialized(EventTime eventTime, String name, long initializedTimestampMs, long initializationDurationMs) {
        Log.i("AlpaExo", "video decoder=" + name);
    }

    @Override
    public final void onDroppedVideoFrames(EventTime eventTime, int count, long elapsedMs) {
        droppedFrames += count;
    }

    @Override
    public final void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        firstFrame = true;
    }

    @Override
    public final void onAudioSinkError(EventTime eventTime, Exception error) {
        // Sticky: either this or onAudioCodecError sets it, and only a new listener starts clear.
        audioFailed = true;
    }

    @Override
    public final void onAudioCodecError(EventTime eventTime, Exception error) {
        audioFailed = true;
    }

    @Override
    public final void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation evaluation) {
        // Each format change overwrites all four values together, so they always describe the most
        // recent video input format.
        mime = format.sampleMimeType;
        width = format.width;
        height = format.height;
        frameRate = format.frameRate;
    }

    /**
     * Keys are conditional. hasVideo, hasAudio and audioOk need a non-empty track list. The
     * display keys need both dimensions positive. mime, width, height and fps need onVideoInputFormatChanged to have run.
     */
    public final HashMap getStats() {
        HashMap map = new HashMap();
        map.put("positionMs", player.getCurrentPosition());
        map.put("bufferedMs", player.getTotalBufferedDuration());
        map.put("buffering", player.getPlaybackState() == Player.STATE_BUFFERING);
        map.put("wantsPlay", player.getPlayWhenReady());
        // True whenever any suppression reason is active, whichever one it is.
        map.put("suppressed", player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE);
        map.put("firstFrame", firstFrame);
        map.put("dropped", droppedFrames);
        DecoderCounters counters = player.getVideoDecoderCounters();
        if (counters != null) {
            // synchronizes with the renderer thread before reading the counters
            synchronized (counters) {
            }
            map.put("rendered", counters.renderedOutputBufferCount);
        }
        Tracks tracks = player.getCurrentTracks();
        // With no groups, the three track keys are left out rather than being reported as false.
        if (!tracks.getGroups().isEmpty()) {
            boolean hasVideo = false;
            boolean hasAudio = false;
            boolean audioRendered = false;
            UnmodifiableListIterator iterator = tracks.getGroups().listIterator(0);

            while (iterator.hasNext()) {
                Tracks.Group group = (Tracks.Group) iterator.next();
                int type = group.getType();
                // Type 2 sets hasVideo; type 1 sets hasAudio and, when the group is selected,
                // audioRendered as well.
                if (type == 2) {
                    hasVideo = true;
                } else if (type == 1) {
                    hasAudio = true;
                    if (group.isSelected()) {
                        audioRendered = true;
                    }
                }
            }

            map.put("hasVideo", hasVideo);
            map.put("hasAudio", hasAudio);
            // True only when a type-1 group is selected and no audio sink or codec error fired.
            map.put("audioOk", audioRendered && !audioFailed);
        }

        VideoSize size = player.getVideoSize();
        if (size.width > 0 && size.height > 0) {
            // The display width applies the pixel aspect ratio. A ratio that is zero, negative or
            // NaN fails the > 0 test and falls back to 1. For example, a width of 720 at ratio
            // 1.3333 gives round(959.98) = 960.
            float pixelRatio = size.pixelWidthHeightRatio;
            if (!(pixelRatio > 0.0F)) {
                pixelRatio = 1.0F;
            }

            map.put("displayWidth", Math.max(1, Math.round(size.width * pixelRatio)));
            map.put("displayHeight", size.height);
        }

        String mime = this.mime;
        if (mime != null) {
            map.put("mime", mime);
            map.put("width", width);
            map.put("height", height);
            // Stored as a double, so the receiver gets a double even though the field is a float.
            map.put("fps", (double) frameRate);
        }

        return map;
    }
}
