package core;

/** An immutable pair: a map entry before MapBuilder puts it in a map, or a layout with its fit. */
public final class KeyValue {
    public final Object key;
    public final Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
