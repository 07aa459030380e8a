package app.player;

/**
 * Mutable pair of strings; both fields start null and nothing checks them.
 */
public final class KeyValue {
    public String key;
    public String value;
}
