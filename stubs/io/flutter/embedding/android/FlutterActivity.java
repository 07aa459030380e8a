/* Stand-in for Flutter's FlutterActivity: a plain Activity that builds the engine stand-in in
 * onCreate and hands it to configureFlutterEngine, then on destroy to cleanUpFlutterEngine before
 * the engine's platform views go. Like Flutter's, it saves the restoration data in its state and
 * hands it back to the engine on create. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    public static final String RESTORATION_KEY = "framework";
    public FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.setRestorationData(savedInstanceState == null ? null : savedInstanceState.getByteArray(RESTORATION_KEY));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray(RESTORATION_KEY, flutterEngine.restorationChannel.restorationData);
    }

    /** The engine gives the texture surfaces back when the app returns, and takes them away in the background. */
    @Override
    protected void onStart() {
        super.onStart();
        flutterEngine.renderer.restoreSurfaces();
    }

    @Override
    protected void onStop() {
        flutterEngine.renderer.cleanUpSurfaces();
        super.onStop();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.platformViewsController.disposeAll();
        super.onDestroy();
    }
}
