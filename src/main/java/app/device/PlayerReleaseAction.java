/*
 * A small completion step run as an ExecutorTask. Kinds 0 and 1 reply success(null) to the
 * ChannelResult held in host. Any other kind treats host as the plugin and frees its LibVLC.
 */
package app.device;

import functions.ExecutorTask;

import platform.ChannelResult;

import org.videolan.libvlc.LibVLC;

public final class PlayerReleaseAction implements ExecutorTask {
    public final int kind; public final Object host;

    public PlayerReleaseAction(final int kind, final Object host) { this.kind = kind; this.host = host; }

    @Override
    public final Object g() {
        switch (kind) { case 0: ((ChannelResult) host).success(null); return kotlin.Unit.INSTANCE;
            case 1: ((ChannelResult) host).success(null); return kotlin.Unit.INSTANCE;
            default: VlcPlayerPlugin self = (VlcPlayerPlugin) host;
                final LibVLC libVlc = self.libVlc;
                if (libVlc != null) { libVlc.release(); }
                // The field is cleared after release, so a second run finds null and releases
                // nothing.
                self.libVlc = null;
                return kotlin.Unit.INSTANCE; }
    }
}
