/* Stand-in for the platform views of the video_player and webview plugins: (Context, ExoPlayer)
 * shows the player on a SurfaceView, (View) wraps any view as it is. */
package u4;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

public final class b_2 implements io.flutter.plugin.platform.g_2 {
    public final View view;
    public final ExoPlayer player;

    public b_2(Context context, ExoPlayer player) {
        SurfaceView surfaceView = new SurfaceView(context);
        player.setVideoSurfaceView(surfaceView);
        this.view = surfaceView;
        this.player = player;
    }

    public b_2(View view) {
        this.view = view;
        this.player = null;
    }

    @Override
    public View getView() {
        return view;
    }

    /** Detaches the player from its surface; a wrapped view is left as it is. */
    @Override
    public void a() {
        if (player != null) {
            player.clearVideoSurfaceView((SurfaceView) view);
        }
    }
}
