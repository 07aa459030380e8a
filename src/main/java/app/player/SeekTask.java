package app.player;

import d0.u0_2;

public final class SeekTask implements Runnable {
    public final PlaybackSession session;
    public final u0_2 track;
    public final long position;
    public final boolean playWhenReady;

    public SeekTask(PlaybackSession session, u0_2 track, long position, boolean playWhenReady) {
        this.session = session;
        this.track = track;
        this.position = position;
        this.playWhenReady = playWhenReady;
    }

    /**
     * Does nothing once the session is released or has no track selector.
     */
    @Override
    public final void run() {
        PlaybackSession holder = this.session;
        k0.c0_2 player = holder.player;
        if (!holder.released) {
            d1.q_2 selector = holder.trackSelector;
            if (selector != null) {
                d1.k_2 params = selector.e();
                // The track selection is changed before seeking. Playback is resumed only when
                // requested.
                params.e(2, false);
                params.d(this.track);
                selector.n(new d1.l_2(params));
                player.z(player.f(), this.position);
                if (this.playWhenReady) {
                    player.I();
                    player.F(1, true);
                }

            }
        }
    }
}
