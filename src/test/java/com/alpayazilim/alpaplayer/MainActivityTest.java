/*
 * Robolectric tests that launch MainActivity through DartSide and talk to it only through channel
 * messages. The first test checks that start-up installs the crash handler and that every channel
 * the app serves gives an answer. The second opens two VLC players and one ExoPlayer session and
 * registers the picture-in-picture receiver. It then runs the activity through pause, stop and
 * destroy, and checks that every player is released and the receiver is gone.
 */
package com.alpayazilim.alpaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.media3.exoplayer.ExoPlayer;

import app.device.CrashHandler;
import app.device.VlcPlayerPlugin;
import app.device.VlcPlayerSession;
import app.player.PlaybackSession;

import harness.DartSide;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndEveryChannelAnswers() {
        DartSide dart = new DartSide();
        assertEquals("com.alpayazilim.alpaplayer", dart.activity().getPackageName());
        // Checked by type only: start-up must have replaced the default uncaught exception
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // In a fresh activity the first VLC "create" answers 1, so player identifiers count from
        // 1; the second test relies on this for players 1 and 2.
        assertEquals(1, dart.ok("alpa_player/vlc", "create", null));
        assertTrue(((Map) dart.ok("alpa_player/storage", "space", null)).containsKey("free"));
        assertTrue(dart.ok("alpa_player/installer", "canInstall", null) instanceof Boolean);
        assertNotNull(dart.ok("alpa_player/device", "rxBytes", null));
        // A null result is still a success. ok fails the test on a null reply (not implemented) or
        // a three-element error reply.
        assertEquals(null, dart.ok("alpa_player/window", "keepAwake", null));
        assertTrue(dart.ok("alpa_player/pip", "isSupported", null) instanceof Boolean);
        assertEquals(null, dart.ok("alpa_player/exo", "configure", Collections.emptyMap()));
        assertEquals(null, dart.ok("alpa_player/exo_text", "tracks", Collections.singletonMap("id", 7)));
        assertEquals(null, dart.ok("flutter/restoration", "put", null));
        assertEquals(null, dart.ok("flutter.io/videoPlayer", "dispose", Collections.singletonMap("id", 9)));
        // The pigeon message channel answers with a list, and [null] is its success reply with no
        // value.
        assertEquals(Collections.singletonList(null),
                dart.message("dev.flutter.pigeon.webview_flutter_android.CookieManager.instance", Collections.singletonList(1)));
        // Without the "params" identifier the webview platform view cannot be created, so the
        // reply is an error list with code "error".
        assertEquals("error", dart.call("flutter/platform_views", "create", Map.of("id", 1, "viewType", "plugins.flutter.io/webview")).get(0));
    }

    @Test
    public void teardownReleasesEveryPlayerAndThePipReceiver() throws Exception {
        DartSide dart = new DartSide();
        MainActivity activity = dart.activity();
        // Turns on the picture-in-picture feature in the shadow package manager before setPipState
        // runs. The last assertion then checks that no receiver for the action remains after
        // destroy.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        dart.ok("alpa_player/pip", "setPipState", null);
        File clip = new File(activity.getCacheDir(), "clip.mkv");
        // A real file in the cache directory gives player 2 and the ExoPlayer session something to
        // open; the ".missing" path next to it does not exist.
        Files.write(clip.toPath(), "data".getBytes());
        // Player 1 waits for an output on a missing path (a retry would play it), player 2 plays the clip.
        dart.ok("alpa_player/vlc", "create", null);
        dart.ok("alpa_player/vlc", "open", Map.of("id", 1, "url", clip.getPath() + ".missing"));
        dart.ok("alpa_player/vlc", "create", null);
        dart.ok("alpa_player/vlc", "texture", Map.of("id", 2));
        dart.ok("alpa_player/vlc", "open", Map.of("id", 2, "url", clip.getPath()));
        dart.ok("flutter.io/videoPlayer", "create", Map.of("path", clip.getPath()));
        // The plugin, LibVLC and player objects are read before teardown, because destroy clears
        // plugin.libVlc (checked below).
        VlcPlayerPlugin plugin = activity.vlcPlayerPlugin;
        LibVLC libVlc = plugin.libVlc;
        MediaPlayer waiting = ((VlcPlayerSession) plugin.players.get(1)).player;
        MediaPlayer playing = ((VlcPlayerSession) plugin.players.get(2)).player;
        // The ExoPlayer session is the first one the video player channel created, so it sits
        // under identifier 1.
        ExoPlayer exo = ((PlaybackSession) activity.videoPlayer.sessions.get(1)).player;
        assertTrue(playing.isPlaying());
        // Lifecycle steps run in their normal order so that the teardown code runs on destroy.
        dart.controller.pause().stop().destroy();
        // Teardown must shut down the plugin executor; this waits up to 5 seconds for its queued
        // work to finish.
        assertTrue(plugin.executor.awaitTermination(5, TimeUnit.SECONDS));
        // 1300 ms runs 130 rounds of 2 ms real sleep plus 10 ms of fake main-looper time, then one
        // last idle, so delayed main-thread steps posted during teardown get to run.
        dart.run(1300);
        assertTrue(plugin.active && libVlc.released && waiting.released && playing.released && exo.isReleased());
        assertNull(plugin.libVlc);
        // The player waiting on the missing path must not have played its media after teardown,
        // and player 2 must have stopped.
        assertFalse(waiting.media.played || playing.isPlaying());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("com.alpayazilim.alpaplayer.PIP_ACTION")));
    }
}
