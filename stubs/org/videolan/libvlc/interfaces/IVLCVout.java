/* Stand-in for libVLC's IVLCVout (org.videolan.libvlc.interfaces.IVLCVout): the video output a
 * player draws into, a Surface or a view's. */
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder);

    void setWindowSize(int width, int height);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    boolean areViewsAttached();

    /** Told the video's size once libVLC knows it. */
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }
}
