package app.device;

import j5.l_2;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class ViewMatchPredicate implements l_2 {
    public final int parts; public final VLCVideoLayout layout;

    public ViewMatchPredicate(final VLCVideoLayout layout, final int parts) { this.parts = parts; this.layout = layout; }

    @Override
    public final Object c(final Object pair) {
        // Compares by identity with the given layout, not with equals. Both parts values behave
        // the same.
        switch (parts) { case 0: return ((y4.b_2) pair).m == layout;
            default: return ((y4.b_2) pair).m == layout; }
    }
}
