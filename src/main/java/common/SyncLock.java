package common;

/** A plain monitor object; the kind tells locks apart when debugging. */
public final class SyncLock {
    public final int kind;

    public SyncLock(int kind) {
        this.kind = kind;
    }
}
