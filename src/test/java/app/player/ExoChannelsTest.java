/*
 * Robolectric tests for the ExoPlayer channels: "alpa_player/exo" configures players and reports
 * stats, "alpa_player/exo_text" lists and selects text tracks and sends cues to Dart, and
 * "flutter.io/videoPlayer" creates, plays, seeks and disposes players. Each test configures first
 * and then creates a player on a generated one-second WAV with two SRT subtitle files, because
 * configure only affects players created after it. Tests reach the live player, track selector,
 * listeners and cue executor through static tables keyed by player id, and use reflection to read
 * the load control's buffer settings. until and cuesEncoded let the player threads and the
 * background cue encoding run before the messages sent to Dart are inspected.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.google.common.collect.ImmutableList;

import harness.DartSide;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExoChannelsTest {
    /**
     * One channel name for each of the three channels the tests talk to.
     */
    static final String EXO = "alpa_player/exo", TEXT = "alpa_player/exo_text", VP = "flutter.io/videoPlayer";
    final DartSide dart = new DartSide();
    /**
     * Ids of every player made through create, kept so the After method can dispose each one.
     */
    final List<Object> created = new ArrayList<>();

    @After
    public void dispose() {
        // Disposing through the channel after each test releases the players and removes their
        // entries from the static tables, so they cannot leak into the next test.
        for (Object id : created) {
            dart.ok(VP, "dispose", map("id", id));
        }
    }

    /**
     * Same pairs-to-map helper as elsewhere, but the keys must be Strings or the cast throws.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Configures, then creates a player on a 1 s WAV with an English and a German SRT (0.2-0.6 s). */
    long create(int memoryClass, Object... config) throws Exception {
        // The memory class is set before configure, because the load control's target buffer size
        // is a share of it.
        shadowOf((ActivityManager) dart.activity().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(memoryClass);
        assertNull(dart.ok(EXO, "configure", map(config)));
        File dir = dart.activity().getCacheDir();
        ByteBuffer wav = ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN);
        // A PCM WAV header for mono 16-bit audio at 8000 Hz, followed by 16000 zero bytes of data,
        // which is 8000 samples of 2 bytes, or 1 s of silence.
        wav.put("RIFF".getBytes()).putInt(16036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
        Files.write(new File(dir, "a.wav").toPath(), wav.array());
        List<Object> subtitles = new ArrayList<>();
        for (String language : new String[]{"en", "de"}) {
            File srt = new File(dir, language + ".srt");
            // Each SRT holds one cue from 0.2 s to 0.6 s whose text is the language code followed
            // by " text".
            Files.write(srt.toPath(), ("1\n00:00:00,200 --> 00:00:00,600\n" + language + " text\n").getBytes());
            subtitles.add(map("path", srt.getPath(), "language", language, "label", language.toUpperCase()));
        }
        // The videoPlayer create call takes the media path plus the subtitle list, and its id is
        // stored for disposal before it is converted to a long.
        Object id = dart.ok(VP, "create", map("path", new File(dir, "a.wav").getPath(), "subtitles", subtitles));
        created.add(id);
        return ((Number) id).longValue();
    }

    /** Runs the looper until done, giving the player's threads real time (the first player loads its classes slowly). */
    void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms sleep plus 10 ms of looper time, about 20 s in all, before
        // the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            dart.run(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the cue executor has run what was queued so far, then runs what it posted. */
    void cuesEncoded() throws InterruptedException {
        // An empty task is queued behind earlier work on the cue executor; once it is done,
        // everything submitted before it has also run.
        Future<?> queued = SubtitleBridge.executor.submit(() -> { });
        until(queued::isDone);
        // Runs what the encoded cues posted to the main looper, which is where they are sent to
        // Dart.
        dart.run(0);
    }

    void ready(long id) throws InterruptedException {
        until(() -> player(id).getPlaybackState() == Player.STATE_READY);
    }

    static ExoPlayer player(long id) {
        return (ExoPlayer) SubtitleBridge.players.get(id);
    }

    static DefaultTrackSelector selector(long id) {
        return (DefaultTrackSelector) player(id).getTrackSelector();
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The load control's local-playback buffers (ms: min, max, play, rebuffer) and its target size (MB). */
    static List<Long> buffers(long id) throws Exception {
        // Reflection reads the private internalPlayer and its loadControl, which are not exposed
        // through the public player API.
        Object internal = field(player(id), player(id).getClass(), "internalPlayer");
        Object loadControl = field(internal, internal.getClass(), "loadControl");
        List<Long> values = new ArrayList<>();
        for (String name : new String[]{"minBufferForLocalPlaybackUs", "maxBufferForLocalPlaybackUs",
                "bufferForPlaybackForLocalPlaybackUs", "bufferForPlaybackAfterRebufferForLocalPlaybackUs"}) {
            // The durations are stored in microseconds, so dividing by 1000 gives the ms values
            // the tests compare.
            values.add((Long) field(loadControl, DefaultLoadControl.class, name) / 1000);
        }
        // The target byte size is converted to whole MiB, so 64 * 1024 * 1024 bytes reads as 64.
        values.add((long) (Integer) field(loadControl, DefaultLoadControl.class, "targetBufferBytesOverwrite") / (1024 * 1024));
        return values;
    }

    static List<Integer> caps(long id) {
        DefaultTrackSelector.Parameters params = selector(id).getParameters();
        return Arrays.asList(params.maxVideoWidth, params.maxVideoHeight, params.maxVideoFrameRate);
    }

    static Object videoCodecSelector(long id) throws Exception {
        ExoPlayer player = player(id);
        // Walks the renderers in order until the first video renderer and reads the codec selector
        // the player configurator gave it.
        for (int i = 0; ; i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                return field(player.getRenderer(i), MediaCodecRenderer.class, "mediaCodecSelector");
            }
        }
    }

    /** The args of the calls named method that Java sent to Dart since the last look. */
    List<Map> sent(String method) {
        List<Map> calls = new ArrayList<>();
        for (Object[] entry : dart.sentToDart()) {
            Map call = (Map) entry[1];
            // Keeps only calls on the text channel with the given method name; every other sent
            // message is dropped from the list.
            if (entry[0].equals(TEXT) && method.equals(call.get("method"))) {
                calls.add((Map) call.get("args"));
            }
        }
        return calls;
    }

    @Test
    public void configureThenCreateTunesThePlayer() throws Exception {
        long id = create(192, "softwareVideo", true, "lowRam", false, "maxHeight", 720, "maxFps", 30);
        // The caps list is width, height and frame rate; the width is never capped, so it stays at
        // Integer.MAX_VALUE.
        assertEquals(Arrays.asList(Integer.MAX_VALUE, 720, 30), caps(id));
        // softwareVideo true installs the configurator's shared codec selector on the video
        // renderer.
        assertSame(PlayerConfigurator.codecSelector, videoCodecSelector(id));
        // With lowRam false and a 192 MB memory class, the buffers are 50 s min, 50 s max, 1 s to
        // start and 2 s after a rebuffer, with a 64 MB target.
        assertEquals(Arrays.asList(50000L, 50000L, 1000L, 2000L, 64L), buffers(id));
    }

    @Test
    public void configureTakesOnlyTrueFlagsTruncatesNumbersAndClampsTheHeapShare() throws Exception {
        // A non-Boolean flag stays off, caps at 0 or below stay off; low RAM: a fifth of 64 MB, raised to 16 MB.
        long id = create(64, "softwareVideo", "true", "lowRam", true, "maxHeight", 0, "maxFps", -1);
        // A height cap of 0 and a frame-rate cap of -1 leave the caps at Integer.MAX_VALUE.
        assertEquals(Arrays.asList(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE), caps(id));
        assertNotSame(PlayerConfigurator.codecSelector, videoCodecSelector(id));
        // In low RAM, a fifth of 64 MB is 12.8 MB, below the 16 MB floor, so the target is 16 MB,
        // and the buffers shrink to 10 s min and 20 s max.
        assertEquals(Arrays.asList(10000L, 20000L, 1500L, 3000L, 16L), buffers(id));
        id = create(512, "lowRam", true, "maxHeight", 480.9, "maxFps", 29.97);
        // Fractional caps are truncated: 480.9 becomes 480 and 29.97 becomes 29.
        assertEquals(Arrays.asList(Integer.MAX_VALUE, 480, 29), caps(id));
        assertEquals(32L, (long) buffers(id).get(4));
        // lowRam given as 1 is not a Boolean, so the normal share applies: 80 MB instead of the 32
        // MB in low RAM.
        assertEquals(80L, (long) buffers(create(512, "lowRam", 1)).get(4));
    }

    @Test
    public void statsKeysFollowWhatThePlayerKnows() throws Exception {
        long id = create(128);
        Map stats = (Map) dart.ok(EXO, "stats", map("id", id));
        // Before the player is ready, stats report buffering, no pending play and no dropped
        // frames, and omit hasAudio.
        assertEquals(Arrays.asList(true, false, 0), Arrays.asList(stats.get("buffering"), stats.get("wantsPlay"), stats.get("dropped")));
        assertFalse(stats.containsKey("hasAudio"));
        ready(id);
        dart.ok(VP, "play", map("id", id));
        until(() -> player(id).getCurrentPosition() > 0);
        stats = (Map) dart.ok(EXO, "stats", map("id", id));
        // The WAV has audio and no video, so hasVideo is false and hasAudio true once playback is
        // under way.
        assertEquals(Arrays.asList(false, true, true, true), Arrays.asList(stats.get("hasVideo"), stats.get("hasAudio"), stats.get("audioOk"), stats.get("wantsPlay")));
        assertTrue(((Number) stats.get("positionMs")).longValue() > 0);
        // The video keys stay absent while no video format is known.
        for (String key : new String[]{"rendered", "displayWidth", "displayHeight", "mime", "width", "height", "fps"}) {
            assertFalse(key, stats.containsKey(key));
        }
        PlaybackStatsListener listener = (PlaybackStatsListener) PlayerConfigurator.trackers.get(id);
        // Feeding the tracking listener a video format directly makes mime, size and fps appear in
        // the next stats reply.
        listener.onVideoInputFormatChanged(null, new Format.Builder().setSampleMimeType("video/avc").setWidth(640).setHeight(360).setFrameRate(25).build(), null);
        // An audio sink error turns audioOk to false.
        listener.onAudioSinkError(null, new IllegalStateException());
        stats = (Map) dart.ok(EXO, "stats", map("id", id));
        assertEquals(Arrays.asList("video/avc", 640, 360, 25.0, false), Arrays.asList(stats.get("mime"), stats.get("width"),
                stats.get("height"), ((Number) stats.get("fps")).doubleValue(), stats.get("audioOk")));
        assertNull(dart.ok(EXO, "stats", map("id", 99)));
    }

    @Test
    public void textTracksAreListedSelectedAndCleared() throws Exception {
        long id = create(128);
        ready(id);
        // The tracksChanged event carries the id as an int, and ready sends it once.
        assertEquals(Arrays.asList(map("id", (int) id)), sent("tracksChanged"));
        List<Map> tracks = (List) dart.ok(TEXT, "tracks", map("id", id));
        assertEquals(2, tracks.size());
        // Track ids take the form "group:track"; the English SRT is group 1 and reports itself as
        // not forced, not selected and supported.
        assertEquals(map("id", "1:0", "language", "en", "label", "EN", "forced", false, "selected", false, "supported", true), tracks.get(0));
        assertNull(dart.ok(TEXT, "select", map("id", id, "track", tracks.get(1).get("id"))));
        // Group 2 is the German subtitle; selection is applied asynchronously, so the test waits
        // until the player reports it selected.
        until(() -> player(id).getCurrentTracks().getGroups().get(2).isSelected());
        tracks = (List) dart.ok(TEXT, "tracks", map("id", id));
        assertEquals(Arrays.asList(false, true), Arrays.asList(tracks.get(0).get("selected"), tracks.get(1).get("selected")));
        // Any id without a colon, such as "no", turns text off by disabling the text track type.
        assertNull(dart.ok(TEXT, "select", map("id", id, "track", "no")));
        assertTrue(selector(id).getParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void selectedSubtitleCuesReachDart() throws Exception {
        long id = create(128);
        ready(id);
        dart.ok(TEXT, "select", map("id", id, "track", "2:0"));
        dart.ok(VP, "play", map("id", id));
        // Drains the messages sent so far, so sent("cues") below sees only the cues sent during
        // playback.
        dart.sentToDart();
        until(() -> player(id).getPlaybackState() == Player.STATE_ENDED);
        List<String> texts = new ArrayList<>();
        for (Map cues : sent("cues")) {
            assertEquals(Arrays.asList(id, Arrays.asList()), Arrays.asList(((Number) cues.get("id")).longValue(), cues.get("images")));
            texts.add((String) cues.get("text"));
        }
        // The German cue appears between two empty texts, one before 0.2 s and one after 0.6 s.
        assertEquals(Arrays.asList("", "de text", ""), texts);
    }

    @Test
    public void malformedOrStrayTrackIdsChangeNothing() throws Exception {
        long id = create(128);
        ready(id);
        DefaultTrackSelector.Parameters before = selector(id).getParameters();
        // A group that is not a number makes select answer with a NumberFormatException error
        // coded "exo_text".
        assertEquals(Arrays.asList("exo_text", "NumberFormatException", null), dart.call(TEXT, "select", map("id", id, "track", "x:0")));
        // wrong part count, group out of range, a non-text group, track out of range
        for (String track : new String[]{"1:0:0", "9:0", "0:0", "1:1"}) {
            assertNull(dart.ok(TEXT, "select", map("id", id, "track", track)));
        }
        // assertSame proves that none of the rejected ids set new selector parameters.
        assertSame(before, selector(id).getParameters());
        assertNull(dart.ok(TEXT, "tracks", map("id", 99)));
        // An unknown method on the text channel answers null.
        assertNull(dart.call(TEXT, "seek", map("id", id)));
    }

    @Test
    public void bitmapCuesCarryPngAndGeometryAndStaleOnesAreDropped() throws Exception {
        long id = create(128);
        SubtitleHandler handler = (SubtitleHandler) SubtitleBridge.listeners.get(id);
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        Cue placed = new Cue.Builder().setBitmap(bitmap).setPosition(0.5f).setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE).setSize(0.4f)
                .setLine(0.9f, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_END).setBitmapHeight(0.1f).build();
        Cue unset = new Cue.Builder().setBitmap(bitmap).setLine(3, Cue.LINE_TYPE_NUMBER).build();
        // A group holding two bitmap cues and one text cue, so both image forms and the text are
        // checked in a single message.
        handler.onCues(new CueGroup(ImmutableList.of(placed, unset, new Cue.Builder().setText("t").build()), 0));
        cuesEncoded();
        Map cues = sent("cues").get(0);
        assertEquals("t", cues.get("text"));
        List<Map> images = (List) cues.get("images");
        // The encoded image starts with the first four bytes of the PNG signature.
        assertEquals(Arrays.asList(137, 80, 78, 71), ((List) images.get(0).get("png")).subList(0, 4));
        double[][] expected = {{0.3, 0.8, 0.4, 0.1}, {0.25, -1, 0.5, -1}};
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < 4; k++) {
                assertEquals(expected[i][k], ((Number) images.get(i).get("xywh".substring(k, k + 1))).doubleValue(), 1e-6);
            }
        }
        // Bitmaps still encoding when newer cues arrive are dropped; so is anything after dispose.
        handler.onCues(new CueGroup(ImmutableList.of(placed), 0));
        // The newer text cues arrive while the first bitmap is still encoding, so only "newer" is
        // sent, with an empty image list.
        handler.onCues(new CueGroup(ImmutableList.of(new Cue.Builder().setText("newer").build()), 0));
        cuesEncoded();
        assertEquals(Arrays.asList(map("id", (int) id, "text", "newer", "images", Arrays.asList())), sent("cues"));
        dart.ok(VP, "dispose", map("id", id));
        // After dispose, cues from the old handler send nothing.
        handler.onCues(new CueGroup(ImmutableList.of(new Cue.Builder().setText("late").build()), 0));
        assertEquals(0, sent("cues").size());
    }

    @Test
    public void seekToSelectsTheTrackThenSeeksUnlessReleased() throws Exception {
        long id = create(128);
        ready(id);
        DefaultTrackSelector selector = selector(id);
        // Video is disabled first to prove that seekTo with a track turns it back on.
        selector.setParameters(selector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true));
        // The seek to 600 ms with play true and track "2:0" is answered at once, and its effects
        // are checked after the looper runs.
        assertNull(dart.ok(VP, "seekTo", map("id", id, "position", 600, "play", true, "track", "2:0")));
        dart.run(0);
        assertTrue(((Number) ((Map) dart.ok(EXO, "stats", map("id", id))).get("positionMs")).longValue() >= 600);
        assertTrue(player(id).getPlayWhenReady());
        assertFalse(selector.getParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        TrackSelectionOverride german = new TrackSelectionOverride(player(id).getCurrentTracks().getGroups().get(2).getMediaTrackGroup(), 0);
        assertEquals(german, selector.getParameters().overrides.get(german.mediaTrackGroup));
        // Track 1 in group 2 does not exist, so the seek answers IndexOutOfBoundsException under
        // the "videoPlayer" code.
        assertEquals(Arrays.asList("videoPlayer", "IndexOutOfBoundsException", null), dart.call(VP, "seekTo", map("id", id, "position", 0, "track", "2:1")));
        // A seek with an unknown player id answers null.
        assertNull(dart.ok(VP, "seekTo", map("id", 99, "position", 0, "track", "2:0")));
        PlaybackSession session = new PlaybackSession(player(id), selector);
        session.released = true;
        // A released session and a session without a track selector each make SeekTask do nothing,
        // so the position stays at 600 ms or more instead of going back to 100.
        new SeekTask(session, german, 100, false).run();
        new SeekTask(new PlaybackSession(player(id), null), german, 100, false).run();
        assertTrue(player(id).getCurrentPosition() >= 600);
    }

    @Test
    public void playerViewShowsThePlayerUntilDisposed() throws Exception {
        // Two players are created so the view must pick the one named by playerId, not the first.
        create(128);
        long id = create(128);
        ViewGroup content = dart.activity().findViewById(android.R.id.content);
        int before = content.getChildCount();
        assertEquals(true, dart.ok("flutter/platform_views", "create", map("id", 5, "viewType", "alpa_player/exo_view", "params", map("playerId", id))));
        // Creating the view adds a SurfaceView to the activity's content.
        assertTrue(content.getChildAt(before) instanceof SurfaceView);
        assertSame(player(id), ((u4.b_2) dart.activity().flutterEngine.platformViewsController.views.get(5)).player);
        dart.ok("flutter/platform_views", "dispose", map("id", 5));
        // Disposing the view removes it from the content again.
        assertEquals(before, content.getChildCount());
    }
}
