package perf;

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint;

/** The performance point a video decoder must cover to count as capable: 720p at 60 frames per second. */
public final class PerformanceUtil {
    private static PerformancePoint defaultPoint;

    private PerformanceUtil() {
    }

    /** Sets the default point on first use (PerformancePoint exists from API 29). */
    public static synchronized void prepare() {
        if (defaultPoint == null) {
            defaultPoint = PerformancePoint.HD_60;
        }
    }

    /** The point made by prepare(), null before it ran. */
    public static synchronized PerformancePoint defaultPoint() {
        return defaultPoint;
    }
}
