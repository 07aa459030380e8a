/* Stand-in for the Flutter engine's texture registry types (io.flutter.view.TextureRegistry): only
 * what the project calls. */
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    /** A texture that Java draws into through a Surface; Flutter shows it by id. */
    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        Surface getSurface();

        void setCallback(Callback callback);

        void release();

        /** Told when the producer's surface becomes available again, and when it is cleaned up. */
        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
