/*
 * Applies global playback settings held in static fields to a new ExoPlayer setup before it is
 * built. configure turns on decoder fallback and installs the shared codec selector in software
 * mode. It caps video height and frame rate on the track selector when those limits are positive.
 * It then sizes the load control from the app's memory class and the lowRam flag. The statics are
 * read at call time, so changing them affects only players configured afterwards.
 */
package app.player;

import channels.MethodChannel;


import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import java.util.HashMap;

import webview.WebViewPigeonHandler;

public abstract class PlayerConfigurator {
    public static final HashMap trackers = new HashMap();
    public static final WebViewPigeonHandler codecSelector = new WebViewPigeonHandler(7);
    public static MethodChannel channel;
    public static boolean software;
    public static int maxHeight;
    public static int maxFps;
    public static boolean lowRam;

    public static void configure(Context context, ExoPlayer.Builder builder, DefaultTrackSelector selector, DefaultRenderersFactory factory) {
        factory.setEnableDecoderFallback(true);
        // The shared codec selector is used only in software mode.
        if (software) {
            factory.setMediaCodecSelector(codecSelector);
        }

        DefaultTrackSelector.Parameters.Builder params = selector.buildUponParameters();
        int height = maxHeight;
        if (height > 0) {
            // Only the height is limited; the width bound is left open at Integer.MAX_VALUE.
            params.setMaxVideoSize(Integer.MAX_VALUE, height);
        }

        int fps = maxFps;
        if (fps > 0) {
            params.setMaxVideoFrameRate(fps);
        }

        selector.setParameters(params.build());

        boolean ram = lowRam;
        int minBuffer = 50000;
        int maxBuffer = 50000;
        int playMs = 1000;
        int rebufferMs = 2000;
        int memoryClass;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService("activity");
            // 128 is used when the service is missing or the lookup throws.
            memoryClass = manager != null ? manager.getMemoryClass() : 128;
        } catch (RuntimeException e) {
            memoryClass = 128;
            Log.w("AlpaExo", "memoryClass", e);
        }

        // a fraction of the app's heap class, clamped to 16..80 MB (16..32 MB on low-RAM devices)
        int div = ram ? 5 : 3;
        int cap = ram ? 32 : 80;
        // For example, with memoryClass 256 a normal device gets min(85, 80) = 80 MB and a low-RAM
        // device gets min(51, 32) = 32 MB; memoryClass 48 on low RAM gives 9, which is raised to
        // 16 MB.
        int targetMb = Math.max(16, Math.min(memoryClass / div, cap));
        int bufferBytes = targetMb * 1024 * 1024;
        // Low-RAM devices buffer 10 to 20 seconds instead of a flat 50, and need 1.5 s and 3 s
        // buffered instead of 1 s and 2 s before starting or resuming playback.
        if (lowRam) {
            minBuffer = 10000;
            playMs = 1500;
            rebufferMs = 3000;
            maxBuffer = 20000;
        }

        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // setBufferDurationsMs applies each buffer value to streaming and local playback alike.
        builder.setLoadControl(new DefaultLoadControl.Builder().setAllocator(allocator).setBufferDurationsMs(minBuffer, maxBuffer, playMs, rebufferMs).setTargetBufferBytes(bufferBytes).setPrioritizeTimeOverSizeThresholds(false).build());
        Log.i("AlpaExo", "player software=" + software + " maxHeight=" + maxHeight + " maxFps=" + maxFps + " lowRam=" + lowRam);
    }
}
