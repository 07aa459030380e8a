/* Stand-in for the Flutter engine: no Dart VM and no rendering. It holds the messenger the Dart side
 * talks through, the renderer (texture registry) and the platform-view registry, and builds the
 * Flutter channels a Flutter engine builds (restoration, settings, system, keyevent) with the
 * project's classes. Like a Flutter engine, it hands the activity's saved restoration data to the
 * restoration channel. */
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

import messaging.EventMessenger;

import dart.EngineMessenger;

import platform.ChannelResult;
import platform.RestorationChannel;
import platform.SettingsChannel;
import platform.SystemChannels;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();
    public final FlutterRenderer renderer = new FlutterRenderer();
    public final PlatformViewsController platformViewsController;
    public final RestorationChannel restorationChannel;
    public final SettingsChannel settingsChannel;
    public final SystemChannels systemChannel;
    public final SystemChannels keyEventChannel;

    public FlutterEngine(Activity activity) {
        platformViewsController = new PlatformViewsController(activity, dartExecutor);
        restorationChannel = new RestorationChannel(dartExecutor, true);
        settingsChannel = new SettingsChannel(dartExecutor);
        systemChannel = new SystemChannels((EngineMessenger) dartExecutor);
        keyEventChannel = new SystemChannels((EventMessenger) dartExecutor);
    }

    /**
     * The engine's saved restoration data: a waiting "get" is answered with it; a framework that
     * already asked gets it pushed (stored once Dart accepts it); else it waits for "get".
     */
    public void setRestorationData(byte[] data) {
        RestorationChannel restoration = restorationChannel;
        restoration.hasRestoredData = true;
        if (restoration.pendingResult != null) {
            restoration.pendingResult.success(RestorationChannel.buildRestorationMessage(data));
            restoration.pendingResult = null;
            restoration.restorationData = data;
        } else if (restoration.awaitingRestoration) {
            restoration.channel.invokeMethod("push", RestorationChannel.buildRestorationMessage(data), new ChannelResult(0, restoration, data));
        } else {
            restoration.restorationData = data;
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
