/* Stand-in for libVLC's MediaPlayer (org.videolan.libvlc.MediaPlayer). It decodes nothing. play
 * starts a media whose local file exists (buffering 100, playing, and the length Media's parse reads;
 * a file with no data ends at once) and sends an error for any other media. A vout counts while a
 * media with a video track is started with an output attached and video enabled. Pause, stop, seeks,
 * volume and scale are kept as given; a track is selected only when listed (or -1, none), and the
 * subtitle tracks are the existing files added with addSlave. Events reach the listener on the main
 * looper, as libVLC's do. As in libVLC, a player can't be made from a released LibVLC
 * (IllegalStateException). */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    private static final int BUFFERING = 259, PLAYING = 260, PAUSED = 261, STOPPED = 262, END_REACHED = 265,
            ENCOUNTERED_ERROR = 266, TIME_CHANGED = 267, LENGTH_CHANGED = 273, VOUT = 274, ES_ADDED = 276,
            ES_SELECTED = 278;

    public static class Event extends AbstractVLCEvent {
        Event(int type, long arg1, float argf1) {
            super(type, arg1, argf1);
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public float getBuffering() {
            return argf1;
        }
    }

    public interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL
    }

    public final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile EventListener listener;
    public Media media;
    /** The last event of the player's state: STOPPED, PLAYING, PAUSED, END_REACHED or ENCOUNTERED_ERROR. */
    public int state = STOPPED;
    public long time;
    public int volume = 100;
    public ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;
    public boolean videoTrackEnabled = true;
    public int voutCount;
    public final ArrayList<TrackDescription> audioTracks = new ArrayList<>();
    public final ArrayList<TrackDescription> spuTracks = new ArrayList<>();
    public int audioTrack = -1;
    public int spuTrack = -1;
    public boolean released;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC.released) {
            throw new IllegalStateException("Can't get mInstance from libVlc");
        }
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean subtitles, boolean textureView) {
        vout.attachViews(null);
    }

    public void detachViews() {
        vout.detachViews();
    }

    public void play() {
        if (media == null || state == PLAYING) {
            return;
        }
        if (state == PAUSED) {
            state = PLAYING;
            post(PLAYING, 0, 0);
            return;
        }
        media.played = true;
        if (media.file == null || !media.file.isFile()) {
            state = ENCOUNTERED_ERROR;
            post(ENCOUNTERED_ERROR, 0, 0);
            return;
        }
        state = PLAYING;
        time = 0;
        media.parse();
        post(BUFFERING, 0, 100f);
        post(PLAYING, 0, 0);
        post(LENGTH_CHANGED, media.length, 0);
        updateVout();
        if (media.file.length() == 0) {
            state = END_REACHED;
            updateVout();
            post(END_REACHED, 0, 0);
        }
    }

    public void pause() {
        if (state == PLAYING) {
            state = PAUSED;
            post(PAUSED, 0, 0);
        }
    }

    public void stop() {
        if (state != STOPPED) {
            state = STOPPED;
            updateVout();
            post(STOPPED, 0, 0);
        }
    }

    public void release() {
        listener = null;
        state = STOPPED;
        released = true;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    /** Seeks within a started media; without one there is nothing to seek. */
    public void setTime(long time) {
        if (isStarted()) {
            this.time = time;
            post(TIME_CHANGED, time, 0);
        }
    }

    public long getTime() {
        return time;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public void setVideoScale(ScaleType type) {
        videoScale = type;
    }

    public void setVideoTrackEnabled(boolean enabled) {
        videoTrackEnabled = enabled;
        updateVout();
    }

    public int getVideoTracksCount() {
        return isStarted() && media.videoTrack != null ? 1 : 0;
    }

    /** The started media's video track while video is enabled, else null. */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        return isStarted() && videoTrackEnabled ? media.videoTrack : null;
    }

    public TrackDescription[] getAudioTracks() {
        return describe(audioTracks);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        if (!listed(audioTracks, index)) {
            return false;
        }
        audioTrack = index;
        selected();
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return describe(spuTracks);
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        if (!listed(spuTracks, index)) {
            return false;
        }
        spuTrack = index;
        selected();
        return true;
    }

    /** Adds a subtitle track (type 0, the only one the project adds) named after the file, if it exists. */
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (uri.getPath() == null || !new File(uri.getPath()).isFile()) {
            return false;
        }
        TrackDescription track = new TrackDescription(spuTracks.size(), uri.getLastPathSegment());
        spuTracks.add(track);
        if (isStarted()) {
            post(ES_ADDED, 0, 0);
        }
        if (select) {
            setSpuTrack(track.id);
        }
        return true;
    }

    /** -1 (no track) or the id of a listed track. */
    private static boolean listed(ArrayList<TrackDescription> tracks, int id) {
        for (TrackDescription track : tracks) {
            if (track.id == id) {
                return true;
            }
        }
        return id == -1;
    }

    /** As libVLC lists them: a "Disable" entry (id -1) first, or null when there is no track. */
    private static TrackDescription[] describe(ArrayList<TrackDescription> tracks) {
        if (tracks.isEmpty()) {
            return null;
        }
        ArrayList<TrackDescription> all = new ArrayList<>();
        all.add(new TrackDescription(-1, "Disable"));
        all.addAll(tracks);
        return all.toArray(new TrackDescription[0]);
    }

    private void selected() {
        if (isStarted()) {
            post(ES_SELECTED, 0, 0);
        }
    }

    private boolean isStarted() {
        return state == PLAYING || state == PAUSED;
    }

    private void updateVout() {
        int count = isStarted() && vout.attached && videoTrackEnabled && media.videoTrack != null ? 1 : 0;
        if (count != voutCount) {
            voutCount = count;
            post(VOUT, count, 0);
        }
    }

    private void post(int type, long arg1, float argf1) {
        final Event event = new Event(type, arg1, argf1);
        handler.post(() -> {
            EventListener current = listener;
            if (current != null) {
                current.onEvent(event);
            }
        });
    }

    /** The output (a Surface, or the layout given to attachViews): the stand-in draws nothing into it. */
    private final class Vout implements IVLCVout {
        boolean attached;

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attached = true;
            updateVout();
        }

        @Override
        public void detachViews() {
            attached = false;
            updateVout();
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }
    }
}
