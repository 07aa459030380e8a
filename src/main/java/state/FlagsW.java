package state;

/** A process-wide flag word; VideoCapabilityCheck reads it. */
public final class FlagsW {
    public static int flags;

    private FlagsW() {
    }
}
