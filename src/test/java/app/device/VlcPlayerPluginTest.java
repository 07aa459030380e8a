/*
 * Robolectric tests that drive the VLC player plugin through its "alpa_player/vlc" method channel
 * the way Dart would, then inspect the plugin's sessions, the LibVLC objects and the event calls
 * sent back to Dart. Every test starts with create, which hands out an integer id that all later
 * calls pass as "id". Most tests request a texture before opening, and the tests only see playback
 * events once a texture or a platform view gives the player a surface. Calls are either answered
 * in line through the harness, or sent without waiting through send and await, so the reply can be
 * checked against what had been released by the time it arrived.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import calls.IncomingCall;

import harness.DartSide;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import messaging.Codecs;
import messaging.MessageCodecs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.ScaleType;

@RunWith(RobolectricTestRunner.class)
public class VlcPlayerPluginTest {
    private static final String VLC = "alpa_player/vlc";
    private final DartSide dart = new DartSide();
    private final VlcPlayerPlugin plugin = dart.activity().vlcPlayerPlugin;

    /**
     * Builds a raw map from alternating key and value arguments, so args("id", 1, "url", u) gives
     * {id=1, url=u}; an odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static Map args(Object... pairs) {
        HashMap map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Runs one call on the VLC channel through the harness's ok path and returns its result,
     * taking the arguments as key and value pairs.
     */
    private Object vlc(String method, Object... pairs) {
        return dart.ok(VLC, method, args(pairs));
    }

    /**
     * Looks the session up in the plugin's players table by id and casts it, so a missing id gives
     * null rather than an exception.
     */
    private VlcPlayerSession session(int id) {
        return (VlcPlayerSession) plugin.players.get(id);
    }

    /**
     * Writes four bytes of "data" under the cache directory and returns its path; the same name is
     * overwritten in each call, which is enough for the tests that only need a file to exist.
     */
    private String file(String name) throws Exception {
        File file = new File(dart.activity().getCacheDir(), name);
        Files.write(file.toPath(), "data".getBytes());
        return file.getPath();
    }

    /** A YUV4MPEG2 file of 4x2 pictures (12 bytes each) at 25 fps. */
    private String y4m(int frames) throws Exception {
        File file = new File(dart.activity().getCacheDir(), "clip.y4m");
        // The stream header is followed by one "FRAME" marker and 12 bytes of picture per frame,
        // so y4m(50) holds 50 frames, which at 25 fps is 2000 ms.
        Files.write(file.toPath(), ("YUV4MPEG2 W4 H2 F25:1 Ip A1:1\n" + "FRAME\n123456789012".repeat(frames)).getBytes());
        return file.getPath();
    }

    /**
     * Returns a path in the cache directory that no helper ever writes, for opens that must fail
     * to find their file.
     */
    private String missing() {
        return new File(dart.activity().getCacheDir(), "missing.mkv").getPath();
    }

    /** Sends a call without waiting; the list gets the reply and what atReply saw when it came. */
    private List send(String method, Map a, Supplier atReply) {
        // The list is synchronized because the reply callback appends to it while await polls its
        // size from the test thread.
        List got = Collections.synchronizedList(new ArrayList());
        // The call is encoded and dispatched straight to the engine, so the test thread goes on
        // before the plugin answers; the callback first stores the decoded reply, then the atReply
        // value taken at that moment.
        dart.activity().flutterEngine.dartExecutor.dispatch(VLC, Codecs.INSTANCE.encodeCall(new IncomingCall(method, a)), r -> {
            got.add(MessageCodecs.INSTANCE.decodeMessage(r));
            got.add(atReply == null ? null : atReply.get());
        });
        return got;
    }

    private void await(List got, int size) {
        // Gives the harness up to 300 rounds of 10 ms to deliver the reply, then asserts the exact
        // size, so too many entries fail as well as too few.
        for (int i = 0; i < 300 && got.size() < size; i++) {
            dart.run(10);
        }
        assertEquals(size, got.size());
    }

    /** Types of the "event" calls sent to Dart for one id. */
    private List<Object> events(int id) {
        List<Object> types = new ArrayList<>();
        // Also asserts that every message sent to Dart is an "event" call on the VLC channel, so
        // any other outgoing call fails the test.
        for (Object[] sent : dart.sentToDart()) {
            Map call = (Map) sent[1];
            Map event = (Map) call.get("args");
            assertEquals(VLC, sent[0]);
            assertEquals("event", call.get("method"));
            // Compares with equals because the decoded id is a boxed Integer; an event without an
            // id would throw here.
            if (event.get("id").equals(id)) {
                types.add(event.get("type"));
            }
        }
        return types;
    }

    @Test
    public void createHandsOutIdsAndUnknownIdsMethodsAndBadArgumentsAnswerAsDocumented() {
        assertEquals(1, vlc("create"));
        assertEquals(2, vlc("create"));
        // An id that was never created, a call without an id and an unknown method all answer null
        // instead of an error.
        assertNull(vlc("play", "id", 9));
        assertNull(vlc("tracks"));
        assertNull(dart.call(VLC, "rewind", args("id", 1)));
        // A url that is not a String makes open answer with an error whose code is "vlc" and whose
        // message is the exception's simple class name, with null details.
        assertEquals(Arrays.asList("vlc", "ClassCastException", null), dart.call(VLC, "open", args("id", 1, "url", 5)));
        assertNull(vlc("dispose", "id", 1));
        assertNull(vlc("stats", "id", 1));
        assertEquals(3, vlc("create"));
    }

    @Test
    public void openLoadsTheNativeLibrariesAppliesItsArgumentsAndSendsEvents() throws Exception {
        vlc("create");
        vlc("texture", "id", 1);
        String path = file("clip.mkv");
        // Every optional argument is given here, so each one can be told apart from the defaults
        // checked in missingArgumentsTakeTheDefaults: caching 1000 instead of 1500, hardware
        // decoding off, the user agent option added, and subtitle scale and colour taken from
        // subScale and subColor.
        assertNull(vlc("open", "id", 1, "url", "file://" + path, "userAgent", "Alpa/1", "hardware", false, "lowRam", true, "subScale", 80, "subColor", 255));
        // A load state of 1 shows that open loaded the native libraries.
        assertEquals(1, VlcPlayerPlugin.loadState);
        Media media = session(1).player.media;
        assertEquals(path, media.file.getPath());
        assertFalse(media.hwDecoderEnabled);
        assertEquals(Arrays.asList(":network-caching=1000", ":clock-jitter=0", ":clock-synchro=0", ":http-user-agent=Alpa/1",
                ":sub-text-scale=80", ":freetype-color=255", ":freetype-outline-thickness=4"), media.options);
        assertTrue(plugin.libVlc.options.contains("--avcodec-skiploopfilter=2"));
        dart.run(20);
        List<Object[]> sent = dart.sentToDart();
        // Index 1 is the playing event, because the first event sent after open is buffering, as
        // events(1) shows in playPauseSeekVolumeAndStopAnsweringAfterTheRelease.
        assertEquals(args("method", "event", "args", args("id", 1, "type", "playing", "value", null)), sent.get(1)[1]);
    }

    @Test
    public void missingArgumentsTakeTheDefaults() throws Exception {
        vlc("create");
        vlc("texture", "id", 1);
        vlc("open", "id", 1, "url", file("clip.mkv"));
        MediaPlayer player = session(1).player;
        assertTrue(player.media.hwDecoderEnabled);
        assertEquals(Arrays.asList(":network-caching=1500", ":clock-jitter=0", ":clock-synchro=0",
                ":sub-text-scale=100", ":freetype-color=16777215", ":freetype-outline-thickness=4"), player.media.options);
        assertTrue(plugin.libVlc.options.contains("--avcodec-skiploopfilter=1"));
        vlc("seekTo", "id", 1, "ms", 5000);
        vlc("setVolume", "id", 1, "volume", 40);
        vlc("addSubtitle", "id", 1, "path", file("clip.srt"));
        vlc("setAudioTrack", "id", 1, "track", 2);
        // Each setter is then called again with no value, which resets it: the time to 0, the
        // volume to 100, and the subtitle and audio tracks to -1.
        for (String method : new String[]{"seekTo", "setVolume", "setSpuTrack", "setAudioTrack"}) {
            vlc(method, "id", 1);
        }
        assertEquals(Arrays.asList(0L, 100, -1, -1), Arrays.asList(player.getTime(), player.volume, player.spuTrack, player.audioTrack));
    }

    @Test
    public void playPauseSeekVolumeAndStopAnsweringAfterTheRelease() throws Exception {
        vlc("create");
        // A play before texture and open must be harmless: the events below begin with the
        // buffering of the later open.
        vlc("play", "id", 1);
        vlc("texture", "id", 1);
        vlc("open", "id", 1, "url", file("clip.mkv"));
        vlc("pause", "id", 1);
        vlc("play", "id", 1);
        vlc("seekTo", "id", 1, "ms", 4000);
        vlc("setVolume", "id", 1, "volume", 60);
        dart.run(20);
        assertEquals(Arrays.asList("buffering", "playing", "length", "paused", "playing", "time"), events(1));
        MediaPlayer player = session(1).player;
        assertEquals(Arrays.asList(4000L, 60), Arrays.asList(player.getTime(), player.volume));
        // The supplier runs when the reply arrives, so the true in the result proves the player
        // was already released when stop answered.
        List got = send("stop", args("id", 1), () -> player.released);
        await(got, 2);
        // Each decoded reply is a one-element list, and [null] is a success with a null result.
        assertEquals(Arrays.asList(Collections.singletonList(null), true), got);
        assertNull(session(1).player);
        // After stop the session keeps its id but has no player, so stats answers null.
        assertNull(vlc("stats", "id", 1));
    }

    @Test
    public void subtitlesAddTracksThatCanBeSwitched() throws Exception {
        vlc("create");
        vlc("texture", "id", 1);
        // Before any open, tracks answers an empty map rather than null.
        assertEquals(Collections.emptyMap(), vlc("tracks", "id", 1));
        vlc("open", "id", 1, "url", file("clip.mkv"));
        vlc("addSubtitle", "id", 1, "path", file("clip.srt"));
        Map tracks = (Map) vlc("tracks", "id", 1);
        // An added subtitle file becomes subtitle track 0, named after the file's name, and is
        // selected at once; with no audio tracks the audio list is empty and none is selected.
        assertEquals(Collections.singletonList(args("id", 0, "name", "clip.srt")), tracks.get("subtitles"));
        assertEquals(Arrays.asList(0, Collections.emptyList(), -1), Arrays.asList(tracks.get("subtitleSelected"), tracks.get("audio"), tracks.get("audioSelected")));
        vlc("setSpuTrack", "id", 1, "track", -1);
        // Asking for audio track 3 when there are no audio tracks leaves the selection at -1.
        vlc("setAudioTrack", "id", 1, "track", 3);
        tracks = (Map) vlc("tracks", "id", 1);
        assertEquals(Arrays.asList(-1, -1), Arrays.asList(tracks.get("subtitleSelected"), tracks.get("audioSelected")));
        dart.run(20);
        assertTrue(events(1).contains("tracks"));
    }

    @Test
    public void statsAndTheSizeEventReportAYuv4mpegFilesVideo() throws Exception {
        vlc("create");
        vlc("texture", "id", 1);
        vlc("open", "id", 1, "url", y4m(50));
        // 400 ms of looper time lets the player read the clip far enough to report its length,
        // video output and picture size.
        dart.run(400);
        Map<Object, Object> values = new HashMap<>();
        for (Object[] sent : dart.sentToDart()) {
            Map event = (Map) ((Map) sent[1]).get("args");
            // The map keeps only the last value sent for each event type.
            values.put(event.get("type"), event.get("value"));
        }
        // length is 2000 ms: 50 frames at 25 fps.
        assertEquals(Arrays.asList(2000, 1, args("w", 4, "h", 2)), Arrays.asList(values.get("length"), values.get("vout"), values.get("size")));
        vlc("seekTo", "id", 1, "ms", 1500);
        Map stats = (Map) vlc("stats", "id", 1);
        // The stats mirror the file: one 4x2 I420 video track at 25 fps, the position set by the
        // seek, playing and not buffering, with no frames counted as displayed.
        assertEquals(Arrays.asList(1500, true, false, 1, 0, 1, 25.0, "I420", 4, 2), Arrays.asList(stats.get("positionMs"), stats.get("playing"), stats.get("buffering"),
                stats.get("vout"), stats.get("displayed"), stats.get("videoTracks"), ((Number) stats.get("fps")).doubleValue(), stats.get("codec"), stats.get("width"), stats.get("height")));
    }

    @Test
    public void textureKeepsItsIdAndFollowsSurfaceCleanupAndRestore() throws Exception {
        FlutterRenderer renderer = dart.activity().flutterEngine.renderer;
        vlc("create");
        Object texture = vlc("texture", "id", 1);
        // A second texture call returns the same id and registers no second producer with the
        // renderer.
        assertEquals(texture, vlc("texture", "id", 1));
        assertEquals(1, renderer.producers.size());
        vlc("open", "id", 1, "url", y4m(1));
        MediaPlayer player = session(1).player;
        assertTrue(player.getVLCVout().areViewsAttached());
        // Cleaning up the renderer's surfaces detaches the player's video output, and restoring
        // them attaches it again.
        renderer.cleanUpSurfaces();
        assertFalse(player.getVLCVout().areViewsAttached());
        renderer.restoreSurfaces();
        assertTrue(player.getVLCVout().areViewsAttached());
        dart.run(20);
        // vout is reported three times while the surface is attached, cleaned up and restored.
        assertEquals(Arrays.asList("buffering", "playing", "length", "vout", "vout", "vout"), events(1));
        vlc("setFit", "id", 1, "fit", "cover");
        // With a texture, "cover" maps to SURFACE_BEST_FIT; without one,
        // setFitMapsCoverFillAndAnythingElse shows it maps to SURFACE_FIT_SCREEN.
        assertEquals(ScaleType.SURFACE_BEST_FIT, player.videoScale);
    }

    @Test
    public void setFitMapsCoverFillAndAnythingElse() throws Exception {
        vlc("create");
        vlc("open", "id", 1, "url", file("clip.mkv"));
        MediaPlayer player = session(1).player;
        vlc("setFit", "id", 1, "fit", "cover");
        assertEquals(ScaleType.SURFACE_FIT_SCREEN, player.videoScale);
        vlc("setFit", "id", 1, "fit", "fill");
        assertEquals(ScaleType.SURFACE_FILL, player.videoScale);
        // Any fit other than "cover" and "fill", here "contain", falls back to SURFACE_BEST_FIT.
        vlc("setFit", "id", 1, "fit", "contain");
        assertEquals(ScaleType.SURFACE_BEST_FIT, player.videoScale);
    }

    @Test
    public void aStaleOpenAnswersNullAndNeverPlays() throws Exception {
        vlc("create");
        vlc("texture", "id", 1);
        // Both opens are sent before either reply is awaited, so the second one replaces the first
        // while the first is still pending.
        List first = send("open", args("id", 1, "url", missing()), null);
        List second = send("open", args("id", 1, "url", file("clip.mkv")), null);
        await(first, 2);
        await(second, 2);
        assertEquals(Collections.singletonList(null), first.get(0));
        assertEquals(Collections.singletonList(null), second.get(0));
        dart.run(20);
        // A single buffering, playing and length sequence shows that only the newer open played;
        // the stale one answered null without failing.
        assertEquals(Arrays.asList("buffering", "playing", "length"), events(1));
    }

    @Test
    public void oneLibVlcPerLowRamModeAndAnOpenOnAReleasedOneFailsAndStops() throws Exception {
        vlc("create");
        vlc("create");
        String clip = file("clip.mkv");
        vlc("open", "id", 1, "url", clip);
        vlc("open", "id", 2, "url", clip);
        LibVLC shared = plugin.libVlc;
        // Players opened in the same low-RAM mode share the plugin's single LibVLC.
        assertSame(shared, session(1).player.libVLC);
        assertSame(shared, session(2).player.libVLC);

        // Both LibVLCs are built before either open runs on the main thread: the first is released by then.
        List lowRam = send("open", args("id", 1, "url", clip, "lowRam", true), null);
        List normal = send("open", args("id", 2, "url", clip), null);
        // Submitting an empty task and waiting for it ensures the executor has finished everything
        // queued before it, including building the LibVLCs for both sends.
        plugin.executor.submit(() -> { }).get();
        await(lowRam, 2);
        await(normal, 2);
        // The low-RAM open finds its LibVLC already released by the open that followed, so it
        // answers IllegalStateException and its session loses its player.
        assertEquals(Arrays.asList("vlc", "IllegalStateException", null), lowRam.get(0));
        assertNull(session(1).player);
        assertEquals(Collections.singletonList(null), normal.get(0));
        assertTrue(shared.released);
        assertNotSame(shared, session(2).player.libVLC);
        assertFalse(session(2).player.libVLC.released);
        // The later normal open replaces the shared LibVLC with a new one built with the default
        // skip-loop-filter option.
        assertTrue(session(2).player.libVLC.options.contains("--avcodec-skiploopfilter=1"));
    }

    @Test
    public void disposeAnswersAfterTheReleaseAndLeavesOtherPlayersPlaying() throws Exception {
        FlutterRenderer renderer = dart.activity().flutterEngine.renderer;
        vlc("create");
        vlc("create");
        vlc("texture", "id", 1);
        vlc("texture", "id", 2);
        vlc("open", "id", 1, "url", file("clip.mkv"));
        vlc("open", "id", 2, "url", file("clip.mkv"));
        MediaPlayer player = session(1).player;
        // The reply must come only after the player is released and its texture producer is gone,
        // leaving one producer for player 2.
        List got = send("dispose", args("id", 1), () -> player.released && renderer.producers.size() == 1);
        await(got, 2);
        assertEquals(Arrays.asList(Collections.singletonList(null), true), got);
        assertNull(vlc("play", "id", 1));
        assertTrue(session(2).player.isPlaying());
    }

    @Test
    public void viewsAttachOnceLaidOutAndTheActiveOneHandsOverToTheNewestLeft() throws Exception {
        vlc("create");
        vlc("open", "id", 1, "url", file("clip.mkv"));
        MediaPlayer player = session(1).player;
        assertFalse(player.isPlaying());
        View[] views = new View[3];
        for (int i = 0; i < 3; i++) {
            // Each platform view of type "alpa_player/vlc_view" names its player by "id" in
            // params; view 0 asks for "fill" and the later ones for "cover".
            dart.ok("flutter/platform_views", "create", args("id", i, "viewType", "alpa_player/vlc_view",
                    "params", args("id", 1, "fit", i == 0 ? "fill" : "cover")));
            views[i] = dart.activity().flutterEngine.platformViewsController.views.get(i).getView();
            // A new view is not attached until the looper has run and the view has been laid out.
            assertFalse(session(1).attachedLayout == views[i]);
            dart.run(20);
            assertSame(views[i], session(1).attachedLayout);
        }
        // Once a view is attached, the opened player starts playing even though play was never
        // called.
        assertTrue(player.isPlaying());
        dart.ok("flutter/platform_views", "dispose", args("id", 2));
        // Disposing the active view hands the player to the newest view still left, and that
        // view's fit is applied again, so reaching view 0 restores SURFACE_FILL.
        assertSame(views[1], session(1).attachedLayout);
        dart.ok("flutter/platform_views", "dispose", args("id", 1));
        assertSame(views[0], session(1).attachedLayout);
        assertEquals(ScaleType.SURFACE_FILL, player.videoScale);
    }
}
