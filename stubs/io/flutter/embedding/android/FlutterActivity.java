/* Stand-in for Flutter's FlutterActivity: a plain Activity that builds the engine stand-in in
 * onCreate and hands it to configureFlutterEngine, then to cleanUpFlutterEngine on destroy. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    public FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onDestroy() {
        flutterEngine.platformViewsController.disposeAll();
        cleanUpFlutterEngine(flutterEngine);
        super.onDestroy();
    }
}
