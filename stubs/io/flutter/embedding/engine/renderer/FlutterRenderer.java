/* Stand-in for the Flutter engine's renderer: it hands out surface producers backed by a
 * SurfaceTexture and can take their surfaces away and give them back, as the engine does when the
 * app goes to the background and returns. */
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;

public final class FlutterRenderer implements TextureRegistry {
    public final ArrayList<Producer> producers = new ArrayList<>();
    private long nextId;

    /** Creates a surface producer; the argument is its surface lifecycle mode, kept as given. */
    public SurfaceProducer d(int lifecycle) {
        Producer producer = new Producer(nextId++, lifecycle);
        producers.add(producer);
        return producer;
    }

    /** Takes every producer's surface away, telling its callback first (the app went to the background). */
    public void cleanUpSurfaces() {
        for (Producer producer : new ArrayList<>(producers)) {
            producer.cleanUp();
        }
    }

    /** Gives every producer a new surface and tells its callback (the app came back). */
    public void restoreSurfaces() {
        for (Producer producer : new ArrayList<>(producers)) {
            producer.restore();
        }
    }

    public final class Producer implements SurfaceProducer {
        public final long id;
        public final int lifecycle;
        private int width = 1;
        private int height = 1;
        private SurfaceTexture texture;
        private Surface surface;
        private Callback callback;

        Producer(long id, int lifecycle) {
            this.id = id;
            this.lifecycle = lifecycle;
            texture = new SurfaceTexture(false);
            surface = new Surface(texture);
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            if (texture != null) {
                texture.setDefaultBufferSize(width, height);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void release() {
            cleanUp();
            producers.remove(this);
        }

        void cleanUp() {
            if (surface == null) {
                return;
            }
            if (callback != null) {
                callback.onSurfaceCleanup();
            }
            surface.release();
            texture.release();
            surface = null;
            texture = null;
        }

        void restore() {
            if (surface != null) {
                return;
            }
            texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(width, height);
            surface = new Surface(texture);
            if (callback != null) {
                callback.onSurfaceAvailable();
            }
        }
    }
}
