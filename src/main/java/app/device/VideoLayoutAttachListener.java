/*
 * Waits for a VLCVideoLayout to get a non-zero size, then attaches the session's player to it
 * once, but only if the session still holds that same player and layout.
 */
package app.device;

import android.view.View;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VideoLayoutAttachListener implements View.OnLayoutChangeListener {
	public final VlcPlayerSession session;
	public final MediaPlayer player;
	public final VLCVideoLayout layout;

	public VideoLayoutAttachListener(VlcPlayerSession session, MediaPlayer player, VLCVideoLayout layout) {
		this.session = session;
		this.player = player;
		this.layout = layout;
	}

	@Override
	public final void onLayoutChange(View target, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// A zero-size layout pass keeps the listener registered, so a later pass can try again.
		if (((right - (left)) <= 0) || ((bottom - (top)) <= 0)) {
			return;
		}
		target.removeOnLayoutChangeListener(this);
		// The listener was already removed, so a stale player or layout ends it without attaching.
		if (session.player != player || session.videoLayout != layout) {
			return;
		}
		VLCVideoLayout videoLayout = session.videoLayout;
		session.attachView(videoLayout, session.scaleMode);
	}
}
