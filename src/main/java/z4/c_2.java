package z4;

import functions.ValueMapper;

/** Joins array elements into text. */
public final class c_2 {
    private c_2() {
    }

    /**
     * Each byte as transform makes it, separated by separator. flags marks which optional parts
     * the caller left at their defaults (no prefix, postfix, limit or truncation here).
     */
    public static String P(byte[] bytes, String separator, ValueMapper transform, int flags) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(transform.apply(bytes[i]));
        }
        return text.toString();
    }
}
