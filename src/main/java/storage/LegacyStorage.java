package storage;

import android.content.Context;
import android.content.SharedPreferences;

/** Read access to the shared preferences the legacy secure storage wrote. */
public final class LegacyStorage {
    /** Held by every access to legacy storage. */
    public static final Object LOCK = new Object();
    public final SharedPreferences preferences;

    public LegacyStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The string stored under key, or null when there is none. */
    public String read(String key) {
        synchronized (LOCK) {
            return preferences.getString(key, null);
        }
    }
}
