/*
 * Releases player resources in a kind-specific order. Kind 0 stops and releases a MediaPlayer,
 * then its Media if one is given. Other kinds reinterpret the fields: media is a SurfaceProducer
 * to release, and player is an ExecutorTask run afterwards.
 */
package app.device;

import functions.ExecutorTask;

import io.flutter.view.TextureRegistry;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public final class MediaReleaseTask implements ExecutorTask {
    public final int kind;
    public final Object player; public final Object media;
    public MediaReleaseTask(
            final VlcPlayerSession session,
            final Object player,
            final Object media,
            final int kind
    ) { this.kind = kind;

        this.player = player;
        this.media = media;
    }

    @Override
    public final Object g() {
        switch (kind) { case 0: try {
                    ((MediaPlayer) player).stop();
                } catch (final Throwable ignored) {
                }

                // Each step has its own try, so a failing stop still lets release run, and a
                // failing player release still frees the Media.
                try {
                    ((MediaPlayer) player).release();
                } catch (final Throwable ignored) {
                }

                if (((Media) media) != null) {
                    try {
                        ((Media) media).release();
                    } catch (final Throwable ignored) {
                    }
                }

                return kotlin.Unit.INSTANCE; default: final ExecutorTask afterRelease = (ExecutorTask) player;
                if (((TextureRegistry.SurfaceProducer) media) != null) {
                    try {
                        ((TextureRegistry.SurfaceProducer) media).release();
                    } catch (final Throwable ignored) {
                    }
                }

                // afterRelease runs after the surface release attempt, whether that attempt
                // succeeded or threw. A null media or a null afterRelease skips the matching step.
                if (afterRelease != null) {
                    afterRelease.g();
                }

                return kotlin.Unit.INSTANCE; }
    }
}
