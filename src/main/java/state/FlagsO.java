package state;

/** A process-wide flag word; VideoCapabilityCheck reads it. */
public final class FlagsO {
    public static int flags;

    private FlagsO() {
    }
}
