package state;

/** A process-wide flag word; VideoCapabilityCheck reads it. */
public final class FlagsS {
    public static int flags;

    private FlagsS() {
    }
}
