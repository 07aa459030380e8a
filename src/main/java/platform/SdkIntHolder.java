package platform;

/** Android's SDK_INT, read by reflection once; null when not running on Android. */
public final class SdkIntHolder {
    public static final Integer sdkInt = read();

    private SdkIntHolder() {
    }

    private static Integer read() {
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            return value instanceof Integer ? (Integer) value : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
