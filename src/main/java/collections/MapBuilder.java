package collections;

import core.KeyValue;

import java.util.LinkedHashMap;

public final class MapBuilder {
    private MapBuilder() {
    }

    /** A mutable map of the pairs in their order; a later pair replaces an earlier equal key. */
    public static LinkedHashMap of(KeyValue[] pairs) {
        LinkedHashMap map = new LinkedHashMap(pairs.length * 2);
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
