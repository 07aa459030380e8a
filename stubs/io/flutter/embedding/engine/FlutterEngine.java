/* Stand-in for the Flutter engine: no Dart VM and no rendering. It holds the messenger the Dart side
 * talks through, the renderer (texture registry) and the platform-view registry, and builds the
 * Flutter channels a Flutter engine builds (restoration, settings, system, keyevent) with the
 * project's classes. */
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

import messaging.EventMessenger;

import dart.EngineMessenger;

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
        restorationChannel = new RestorationChannel((EngineMessenger) dartExecutor, true);
        settingsChannel = new SettingsChannel((EngineMessenger) dartExecutor);
        systemChannel = new SystemChannels((EngineMessenger) dartExecutor);
        keyEventChannel = new SystemChannels((EventMessenger) dartExecutor);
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
