/* Stand-in for libVLC's AbstractVLCEvent (org.videolan.libvlc.interfaces.AbstractVLCEvent): an
 * event's type number and its argument. */
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;
    protected final long arg1;
    protected final float argf1;

    protected AbstractVLCEvent(int type, long arg1, float argf1) {
        this.type = type;
        this.arg1 = arg1;
        this.argf1 = argf1;
    }
}
