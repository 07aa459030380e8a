/* Stand-in for the webview plugin's instance manager: the objects the Dart side refers to by
 * identifier. */
package w4;

import java.util.HashMap;

public final class c_2 {
    private final HashMap<Long, Object> instances = new HashMap<>();

    /** Keeps an instance under the identifier the Dart side gave it. */
    public void add(Object instance, long identifier) {
        instances.put(identifier, instance);
    }

    /** The instance under the identifier, or null if there is none. */
    public Object e(long identifier) {
        return instances.get(identifier);
    }
}
