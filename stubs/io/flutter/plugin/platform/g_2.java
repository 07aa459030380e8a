/* Stand-in for Flutter's PlatformView interface: the Android view a platform view shows, and a()
 * to dispose it. */
package io.flutter.plugin.platform;

import android.view.View;

public interface g_2 {
    View getView();

    void a();
}
