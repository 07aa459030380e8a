package reflection;

import java.lang.reflect.Method;

/** Throwable methods looked up by reflection, for runtimes that may lack them. */
public final class ThrowableMethods {
    /** Throwable.addSuppressed, or null when the runtime has no such method. */
    public static final Method addSuppressed = find();

    private ThrowableMethods() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
