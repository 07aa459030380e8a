package z4;

import functions.ValueMapper;

import java.util.Iterator;
import java.util.List;

/** List helpers. */
public final class j_2 {
    private j_2() {
    }

    /** Removes every element for which predicate answers true; true when any was removed. */
    public static boolean b0(List list, ValueMapper predicate) {
        boolean removed = false;
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            if ((Boolean) predicate.apply(it.next())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }
}
