package app.device;

import j5.a_2;
import platform.k_2;
import org.videolan.libvlc.LibVLC;

public final class PlayerReleaseAction implements a_2 {
    public final int kind; public final Object host;

    public PlayerReleaseAction(final int kind, final Object host) { this.kind = kind; this.host = host; }

    @Override
    public final Object g() {
        // Kinds 0 and 1 both answer null on the held result.
        switch (kind) { case 0: ((k_2) host).d(null); return y4.g_2.a;
            case 1: ((k_2) host).d(null); return y4.g_2.a;
            default: VlcPlayerPlugin self = (VlcPlayerPlugin) host;
                // The field is cleared after release, so running this twice releases LibVLC at
                // most once.
                final LibVLC libVlc = self.libVlc;
                if (libVlc != null) { libVlc.release(); }
                self.libVlc = null;
                return y4.g_2.a; }
    }
}
