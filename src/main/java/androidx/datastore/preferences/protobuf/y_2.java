package androidx.datastore.preferences.protobuf;

/** Thrown when bytes cannot be parsed (see CommonUtils.parseBytes). */
public class y_2 extends Exception {
    public y_2(String message) {
        super(message);
    }
}
