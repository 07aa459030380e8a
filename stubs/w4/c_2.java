/* Stand-in for the webview plugin's instance manager: the objects the Dart side refers to by
 * identifier. Dart's identifiers stay below 65536; objects Android hands over get theirs from 65536 up. */
package w4;

import java.util.HashMap;
import java.util.IdentityHashMap;

public final class c_2 {
    private final HashMap<Long, Object> instances = new HashMap<>();
    private final IdentityHashMap<Object, Long> identifiers = new IdentityHashMap<>();
    private long nextIdentifier = 65536;

    /** Keeps an instance under the identifier the Dart side gave it. */
    public void add(Object instance, long identifier) {
        instances.put(identifier, instance);
        identifiers.put(instance, identifier);
    }

    /** The instance under the identifier, or null if there is none. */
    public Object e(long identifier) {
        return instances.get(identifier);
    }

    /** The instance's identifier; an instance not held yet is added under a new one. */
    public long identifierOf(Object instance) {
        Long identifier = identifiers.get(instance);
        if (identifier == null) {
            identifier = nextIdentifier++;
            add(instance, identifier);
        }
        return identifier;
    }
}
