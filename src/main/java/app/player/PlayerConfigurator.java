package app.player;

import channels.MethodChannel;


import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * The static settings are read when configure runs, so set them before building the player.
 */
public abstract class PlayerConfigurator {
    public static final HashMap options = new HashMap();
    public static final p2.x_2 loadControl = new p2.x_2(7);
    public static MethodChannel channel;
    public static boolean software;
    public static int maxHeight;
    public static int maxFps;
    public static boolean lowRam;

    public static void configure(Context context, k0.k_2 builder, d1.q_2 selector, k0.h_2 factory) {
        factory.d = true;
        // The shared load control is used only in software mode.
        if (software) {
            factory.e = loadControl;
        }

        d1.k_2 params = selector.e();
        int height = maxHeight;
        // Zero or negative disables the cap. The other field gets Integer.MAX_VALUE so height
        // alone limits.
        if (height > 0) {
            params.a = Integer.MAX_VALUE;
            params.b = height;
        }

        int fps = maxFps;
        // Same rule: fps applies only when positive.
        if (fps > 0) {
            params.c = fps;
        }

        selector.o(new d1.l_2(params));
        HashMap map = new HashMap();
        map.put(l0.j_2.c.a, 144179200);

        boolean ram = lowRam;
        int minBuffer = 50000;
        int maxBuffer = 50000;
        int playMs = 1000;
        int rebufferMs = 2000;
        int memoryClass;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService("activity");
            // Falls back to 128 when the service is missing or throws.
            memoryClass = manager != null ? manager.getMemoryClass() : 128;
        } catch (RuntimeException e) {
            memoryClass = 128;
            Log.w("AlpaExo", "memoryClass", e);
        }

        // a fraction of the app's heap class, clamped to 16..80 MB (16..32 MB on low-RAM devices)
        int div = ram ? 5 : 3;
        int cap = ram ? 32 : 80;
        // Example: memoryClass 256 gives 85, capped to 80 MB; on low RAM, 64 gives 12, raised to
        // 16 MB.
        int targetMb = Math.max(16, Math.min(memoryClass / div, cap));
        int bufferBytes = targetMb * 1024 * 1024;
        if (lowRam) {
            minBuffer = 10000;
            playMs = 1500;
            rebufferMs = 3000;
            maxBuffer = 20000;
            // These literals repeat the low-RAM values set above; change both together.
            k0.g_2.a(1500, 0, "bufferForPlaybackMs", "0");
            k0.g_2.a(3000, 0, "bufferForPlaybackAfterRebufferMs", "0");
            k0.g_2.a(10000, 1500, "minBufferMs", "bufferForPlaybackMs");
            k0.g_2.a(10000, 3000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            k0.g_2.a(20000, 10000, "maxBufferMs", "minBufferMs");
        }

        e1.d_2 allocator = new e1.d_2();
        // Each buffer value is passed twice, in the same order as the locals.
        builder.a(new k0.g_2(allocator, minBuffer, minBuffer, maxBuffer, maxBuffer, playMs, playMs, rebufferMs, rebufferMs, bufferBytes, false, 0, false, map));
        Log.i("AlpaExo", "player software=" + software + " maxHeight=" + maxHeight + " maxFps=" + maxFps + " lowRam=" + lowRam);
    }
}
