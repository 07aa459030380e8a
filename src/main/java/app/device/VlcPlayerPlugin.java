/*
 * Bridges method-channel calls from Dart to native VLC player sessions, each identified by an
 * integer id handed out by "create". Every later call reads an "id" argument, looks the session up
 * in the players map, and either acts on it directly or hands heavier work to other objects.
 * "open" stops current playback, bumps the session's generation and queues initialization on a
 * single background thread. createLibVlc loads the native libraries at most once per process,
 * through a static state and lock, and caches one LibVLC instance per low-RAM setting.
 */
package app.device;

import messenger.BinaryMessenger;

import channels.MethodChannel;

import java.util.Arrays;

import app.common.CommonUtils;

import common.SyncLock;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;


import com.alpayazilim.alpaplayer.MainActivity;

import threading.PriorityThreadFactory;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.view.TextureRegistry.SurfaceProducer;

import functions.ExecutorTask;

import util.MapUtils;

import logging.AppLog;

import calls.IncomingCall;

import messaging.CallHandler;

import platform.ChannelResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;


public final class VlcPlayerPlugin implements CallHandler {

    /**
     * Shared by every plugin instance, so the native libraries are attempted at most once per
     * process.
     */
    public static final SyncLock loadLock = new SyncLock(23);
    // Native library state: 0 = not tried yet, 1 = loaded, -1 = failed to load.
    public static volatile int loadState;

    public final Activity activity;
    public final FlutterRenderer textureRegistry;
    public final VlcViewFactory viewFactory;
    public final MethodChannel channel;
    public final Handler mainHandler;
    /**
     * Raw map from boxed Integer id to VlcPlayerSession; lookups must also use Integer keys, since
     * a Long with the same value would not match.
     */
    public final HashMap players;
    /**
     * Starts at 1 and only grows, so ids are never reused after dispose.
     */
    public int nextPlayerId;
    public LibVLC libVlc;
    /**
     * Records which option set libVlc was built with; createLibVlc rebuilds when a call asks for
     * the other one.
     */
    public boolean lowRamMode;
    public boolean active;
    /**
     * Single thread, so queued initialization tasks run one at a time in submission order.
     */
    public final ExecutorService executor;

    public VlcPlayerPlugin(MainActivity activity, BinaryMessenger messenger, FlutterRenderer textureRegistry) {
        this.activity = activity;
        this.textureRegistry = textureRegistry;
        channel = new MethodChannel(messenger, "alpa_player/vlc");
        mainHandler = new Handler(Looper.getMainLooper());
        players = new HashMap();
        nextPlayerId = 1;
        executor = Executors.newSingleThreadExecutor(new PriorityThreadFactory(1));
        channel.setMethodCallHandler(this);
        viewFactory = new VlcViewFactory(this);
    }

    @Override
    public final void onMethodCall(IncomingCall call, ChannelResult result) {
        String method = call.method;
        try {
            if (method.equals("create")) {
                // The first create returns 1, the next returns 2, and so on.
                int i = nextPlayerId;
                nextPlayerId = i + 1;
                players.put(i, new VlcPlayerSession(this, i));
                result.success(i);
                return;
            }
            Number id = (Number) call.argument("id");
            // A missing id gives a null key, HashMap.get(null) returns null, and the call ends
            // below with success(null); a fractional id such as 2.7 is truncated to 2.
            Integer key = id != null ? id.intValue() : null;
            final VlcPlayerSession session = (VlcPlayerSession) players.get(key);
            // Unknown or already disposed ids are answered with success(null) rather than an
            // error, so late calls are silently ignored.
            if (session == null) {
                result.success(null);
                return;
            }
            VlcPlayerPlugin owner = session.plugin;
            switch (method) {
                case "texture":
                    SurfaceProducer producer = session.surfaceProducer;
                    // The producer is created lazily on the first "texture" call and reused, so
                    // repeated calls return the same id.
                    if (producer == null) {
                        producer = owner.textureRegistry.d(1);
                        session.surfaceProducer = producer;

                        producer.setSize(1920, 1080);

                        producer.setCallback(new ModeCallback(0, session));
                    }

                    result.success(producer.id());
                    return;
                case "open":
                    String url = (String) call.argument("url");
                    // Defaults when arguments are absent: empty url and user agent, hardware true,
                    // lowRam false, subScale 100, subColor 16777215.
                    if (url == null) url = "";

                    String ua = (String) call.argument("userAgent");
                    if (ua == null) ua = "";

                    Boolean hw = (Boolean) call.argument("hardware");
                    boolean hardware = hw != null ? hw : true;

                    final Boolean lr = (Boolean) call.argument("lowRam");
                    final boolean lowRam = lr != null ? lr : false;

                    Number ss = (Number) call.argument("subScale");
                    int subScale = ss != null ? ss.intValue() : 100;

                    Number sc = (Number) call.argument("subColor");
                    int subColor = sc != null ? sc.intValue() : 16777215;

                    final ErrorResultCallback callback = new ErrorResultCallback(0, result);

                    // Current playback is stopped before the generation is incremented; myGen
                    // records which open the queued task belongs to, and a later open moves
                    // session.generation past it.
                    session.stop(null);
                    final int myGen = ++session.generation;

                    // The Dart result is not answered here; it is passed inside callback to the
                    // initialization task, which runs on the executor.
                    owner.runOnExecutor(new InitPlayerAction(session, owner, lowRam, myGen, callback, url, ua, hardware, subScale, subColor));
                    return;
                case "dispose":
                    MapUtils.releaseAll(players);
                    // Removed from the map first, so further calls with this id fall into the
                    // success(null) path.
                    players.remove(key);

                    final PlayerReleaseAction releaseAction = new PlayerReleaseAction(1, result);
                    session.stop(null);
                    // The producer is taken out of the session and handed to the release task,
                    // leaving the session with no producer.
                    final SurfaceProducer producer3 = session.surfaceProducer;
                    session.surfaceProducer = null;

                    // The result is wrapped in releaseAction and travels with the release task
                    // instead of being answered here.
                    session.dispatch(new MediaReleaseTask(session, releaseAction, producer3, 1));
                    return;
                case "play":
                    // Before "open" has produced a player, play, pause, seek, volume and track
                    // calls do nothing but still report success.
                    MediaPlayer player2 = session.player;
                    if (player2 != null) {
                        player2.play();
                    }
                    result.success(null);
                    return;
                case "pause":
                    MediaPlayer player3 = session.player;
                    if (player3 != null) {
                        player3.pause();
                    }
                    result.success(null);
                    return;
                case "seekTo":
                    MediaPlayer player4 = session.player;
                    if (player4 != null) {
                        Number ms = (Number) call.argument("ms");
                        // A missing "ms" seeks to 0.
                        player4.setTime(ms != null ? ms.longValue() : 0L);
                    }
                    result.success(null);
                    return;
                case "setVolume":
                    MediaPlayer player5 = session.player;
                    if (player5 != null) {
                        Number v = (Number) call.argument("volume");
                        player5.setVolume(v != null ? v.intValue() : 100);
                    }
                    result.success(null);
                    return;
                case "setSpuTrack":
                    MediaPlayer pT = session.player;
                    if (pT != null) {
                        Number vT = (Number) call.argument("track");
                        // A missing track argument passes -1.
                        pT.setSpuTrack(vT != null ? vT.intValue() : -1);
                    }
                    result.success(null);
                    return;
                case "setAudioTrack":
                    MediaPlayer pA = session.player;
                    if (pA != null) {
                        Number vA = (Number) call.argument("track");
                        pA.setAudioTrack(vA != null ? vA.intValue() : -1);
                    }
                    result.success(null);
                    return;
                case "addSubtitle":
                    MediaPlayer pS = session.player;
                    String p = (String) call.argument("path");
                    if (p == null) p = "";
                    if (pS != null) {
                        // A missing path becomes an empty string, and it is still turned into a
                        // file Uri.
                        pS.addSlave(0, Uri.fromFile(new File(p)), true);
                    }
                    result.success(null);
                    return;
                case "stats":
                    result.success(session.getPlaybackInfo());
                    return;
                case "tracks":
                    result.success(session.getTracks());
                    return;
                case "setFit":
                    String f = (String) call.argument("fit");
                    // The mode is stored even when it cannot be applied now; it reaches the player
                    // directly only when no texture producer exists. "cover" maps to
                    // SURFACE_FIT_SCREEN, "fill" to SURFACE_FILL, and anything else, including
                    // null, to SURFACE_BEST_FIT.
                    session.scaleMode = f;
                    if (session.surfaceProducer == null) {
                        MediaPlayer pF = session.player;
                        if (pF != null) {
                            pF.setVideoScale(CommonUtils.equalsNullSafe(f, "cover") ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN : (CommonUtils.equalsNullSafe(f, "fill") ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_BEST_FIT));
                        }
                    }
                    result.success(null);
                    return;
                case "stop":
                    // The answer is sent through PlayerReleaseAction once stop completes.
                    session.stop(new PlayerReleaseAction(0, result));
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        } catch (final Throwable th) {
            {
                // Any Throwable ends up here, including a ClassCastException from an argument of
                // the wrong type. It is reported as error code "vlc" with the exception's simple
                // class name and null details.
                Log.w("NovaVlc", "call " + method + " failed", th);
                result.error("vlc", th.getClass().getSimpleName(), null);
            }
        }
    }

    /**
     * Returns the cached instance when it matches lowRam. Otherwise it makes sure the native
     * libraries are loaded, releases any old instance and builds a new one. Example: cached with
     * lowRam false, called with true, the old instance is released and a new one gets
     * "--avcodec-skiploopfilter=2"; if loading failed it returns null.
     */
    public static final LibVLC createLibVlc(VlcPlayerPlugin plugin, boolean lowRam) {
        LibVLC libVlc = plugin.libVlc;
        if (libVlc != null && plugin.lowRamMode == lowRam) {
            return libVlc;
        }
        // Once loading is decided, the volatile state is read without taking the lock.
        if (loadState != 0) {
            if (loadState != 1) {
                AppLog.warn("libVLC bu cihazda yok");
                return null;
            }
        } else {
            synchronized (loadLock) {
                // Re-checked under the lock so that only the first thread through attempts the
                // load.
                if (loadState == 0) {
                    int s;
                    try {
                        System.loadLibrary("c++_shared");
                        System.loadLibrary("vlc");
                        System.loadLibrary("vlcjni");
                        s = 1;
                    } catch (Throwable e) {
                        Log.w("NovaVlc", "libVLC bu cihazda yuklenemedi", e);
                        s = -1;
                    }
                    loadState = s;
                }
            }
            // Covers both this thread's own attempt and a load finished by another thread while
            // this one waited for the lock.
            if (loadState != 1) {
                AppLog.warn("libVLC bu cihazda yok");
                return null;
            }
        }
        LibVLC libVlc2 = plugin.libVlc;
        if (libVlc2 != null) {
            libVlc2.release();
        }
        // Only the last option depends on lowRam.
        String[] optionArray = {
                "--stats",
                "--http-reconnect",
                "--audio-time-stretch",
                "--avcodec-threads=0",
                lowRam ? "--avcodec-skiploopfilter=2" : "--avcodec-skiploopfilter=1"
        };
        ArrayList options = new ArrayList(Arrays.asList(optionArray));
        plugin.lowRamMode = lowRam;
        // Built with the application context rather than the activity.
        LibVLC created = new LibVLC(plugin.activity.getApplicationContext(), options);
        plugin.libVlc = created;
        return created;
    }

    public final void runOnExecutor(ExecutorTask task) {
        try {
            // A rejected task is logged and dropped, not run.
            executor.execute(new LoggingRunnable(task, 0));
        } catch (RejectedExecutionException unused) {
            Log.w("NovaVlc", "reaper closed");
        }
    }
}
