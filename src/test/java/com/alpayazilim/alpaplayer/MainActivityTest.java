package com.alpayazilim.alpaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.device.CrashHandler;

import harness.DartSide;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndEveryChannelAnswers() {
        DartSide dart = new DartSide();
        assertEquals("com.alpayazilim.alpaplayer", dart.activity().getPackageName());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        assertEquals(1, dart.ok("alpa_player/vlc", "create", null));
        assertTrue(((Map) dart.ok("alpa_player/storage", "space", null)).containsKey("free"));
        assertTrue(dart.ok("alpa_player/installer", "canInstall", null) instanceof Boolean);
        assertNotNull(dart.ok("alpa_player/device", "rxBytes", null));
        assertEquals(null, dart.ok("alpa_player/window", "keepAwake", null));
        assertTrue(dart.ok("alpa_player/pip", "isSupported", null) instanceof Boolean);
        assertEquals(null, dart.ok("alpa_player/exo", "configure", Collections.emptyMap()));
        assertEquals(null, dart.ok("alpa_player/exo_text", "tracks", Collections.singletonMap("id", 7)));
        assertEquals(null, dart.ok("flutter/restoration", "put", null));
        assertEquals(null, dart.ok("flutter.io/videoPlayer", "dispose", Collections.singletonMap("id", 9)));
        assertEquals(Collections.singletonList(null),
                dart.message("dev.flutter.pigeon.webview_flutter_android.CookieManager.instance", Collections.singletonList(1)));
        assertEquals("error", dart.call("flutter/platform_views", "create", Map.of("id", 1, "viewType", "plugins.flutter.io/webview")).get(0));
    }

    @Test
    public void teardownStopsTheVlcPlugin() {
        DartSide dart = new DartSide();
        dart.ok("alpa_player/vlc", "create", null);
        MainActivity activity = dart.activity();
        dart.controller.pause().stop().destroy();
        assertTrue(activity.vlcPlayerPlugin.active);
        assertTrue(activity.vlcPlayerPlugin.executor.isShutdown());
    }
}
