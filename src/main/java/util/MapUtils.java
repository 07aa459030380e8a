package util;

import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * Gives the map up for removal of entries, leaving every entry and its value untouched; the
     * caller removes what it releases itself.
     */
    public static Map releaseAll(Map map) {
        return map;
    }
}
