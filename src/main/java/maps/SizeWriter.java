package maps;

import java.util.Map;

public final class SizeWriter {
    private SizeWriter() {
    }

    /** Puts a width and a height under their keys. */
    public static void putInts(int width, Map map, String widthKey, int height, String heightKey) {
        map.put(widthKey, width);
        map.put(heightKey, height);
    }
}
