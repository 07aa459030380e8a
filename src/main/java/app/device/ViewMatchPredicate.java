/*
 * Predicate over KeyValue entries. It is true when the entry's key is this exact VLCVideoLayout
 * instance, compared by reference and not by equals. Both kinds behave the same.
 */
package app.device;

import functions.ValueMapper;

import core.KeyValue;

import org.videolan.libvlc.util.VLCVideoLayout;

public final class ViewMatchPredicate implements ValueMapper {
    public final int parts; public final VLCVideoLayout layout;

    public ViewMatchPredicate(final VLCVideoLayout layout, final int parts) { this.parts = parts; this.layout = layout; }

    @Override
    public final Object apply(final Object pair) {
        switch (parts) { case 0: return ((KeyValue) pair).key == layout;
            default: return ((KeyValue) pair).key == layout; }
    }
}
