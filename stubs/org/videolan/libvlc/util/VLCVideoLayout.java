/* Stand-in for libVLC's VLCVideoLayout (org.videolan.libvlc.util.VLCVideoLayout): the frame a
 * player's video is shown in. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
