/* Stand-in for the Flutter embedding's helper that registers a runtime receiver with the export
 * flag Android 13 (API 33) requires. */
package io.flutter.plugin.editing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class k_2 {
    private k_2() {
    }

    public static void r(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
