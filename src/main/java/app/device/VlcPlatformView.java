/*
 * Wraps a VLCVideoLayout as a platform view bound to an optional VlcPlayerSession. Construction
 * registers the layout with the session through attachView, using the requested fit. When a()
 * runs, it drops the layout from the session's attachedViews. Only if this layout was the active
 * one does it detach the player and reattach it to the last remaining entry, using that entry's
 * fit, so several views can share one session.
 */
package app.device;

import core.KeyValue;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VlcPlatformView implements io.flutter.plugin.platform.g_2 {
    public final VlcPlayerSession session;
    public final VLCVideoLayout layout;

    public VlcPlatformView(VlcPlayerPlugin plugin, VlcPlayerSession session, String fit) {
        this.session = session;
        this.layout = new VLCVideoLayout(plugin.activity);
        // A null session, as the factory produces for an unknown id, leaves an empty layout that
        // a() ignores.
        if (session != null) {
            session.attachView(layout, fit);
        }
    }

    @Override
    public final View getView() {
        return layout;
    }

    @Override
    public final void a() {
        VlcPlayerSession session_ = this.session;
        if (session_ == null) {
            return;
        }
        VLCVideoLayout view = this.layout;
        ArrayList list = session_.attachedViews;
        z4.j_2.b0(list, new ViewMatchPredicate(view, 0));
        boolean active = session_.videoLayout == view;
        Log.i("AlpaVlc", "detach active=" + active + " left=" + list.size());
        if (session_.videoLayout == view) {
            // Clearing videoLayout and attachedLayout before reattaching makes attachPlayer see no
            // previous layout, so it computes its move flag as false.
            session_.videoLayout = null;
            try {
                MediaPlayer player = session_.player;
                if (player != null) {
                    player.detachViews();
                }
            } catch (Throwable ignored) {
            }
            session_.attachedLayout = null;
            // Hand the player over to the most recently attached remaining view
            KeyValue keyValue = null;
            if (!list.isEmpty()) {
                keyValue = (KeyValue) list.get(list.size() - 1);
            }
            if (keyValue != null) {
                session_.attachView((VLCVideoLayout) keyValue.key, (String) keyValue.value);
                // Because attachPlayer skipped its own toggle, the track toggle is done here to
                // force frames into the new view while output exists and playback runs.
                if (session_.voutCount > 0) {
                    MediaPlayer player2 = session_.player;
                    if (player2 != null && player2.isPlaying()) {
                        MediaPlayer player3 = session_.player;
                        if (player3 != null) {
                            player3.setVideoTrackEnabled(false);
                        }
                        MediaPlayer player4 = session_.player;
                        if (player4 != null) {
                            player4.setVideoTrackEnabled(true);
                        }
                    }
                }
            }
        }
    }
}
