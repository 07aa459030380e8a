/*
 * Stores a mode number at construction, and apply runs the mapping chosen by that mode.
 * DeviceInfo.anyCapabilityMatches uses modes 0 to 3 as Boolean predicates on decoder capabilities.
 */
package app.device;

import android.media.MediaCodecInfo;

import core.ResultHolder;
import functions.ValueMapper;

// Mapping functions selected by mode; modes 0-3 test MediaCodecInfo.VideoCapabilities for a size and frame rate.
public final class VideoCapabilityCheck implements ValueMapper
{
    /**
     * apply casts its argument to a type chosen by this value, so an argument of another type
     * throws ClassCastException.
     */
    public final int mode;

    public VideoCapabilityCheck(int mode)
    {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object arg)
    {
        switch (mode)
        {
        case 0:
            return ((MediaCodecInfo.VideoCapabilities) arg).areSizeAndRateSupported(3840, 2160, 30D);
        case 1:
            return ((MediaCodecInfo.VideoCapabilities) arg).areSizeAndRateSupported(1920, 1080, 60D);
        case 2:
            return ((MediaCodecInfo.VideoCapabilities) arg).areSizeAndRateSupported(1920, 1080, 30D);
        case 3:
            return ((MediaCodecInfo.VideoCapabilities) arg).areSizeAndRateSupported(1280, 720, 30D);
        case 4:
        {
            // Formats a byte as two upper-case hex digits
            Byte value = (Byte) arg;
            // For example, a Byte of 10 gives "0A" and a Byte of -1 gives "FF".
            return String.format("%02X", value);
        }
        case 5:
        {
            ResultHolder ignored = (ResultHolder) arg;
            return null;
        }
        case 6:
        {
            ResultHolder ignored = (ResultHolder) arg;
            return null;
        }
        case 7:
        {
            ResultHolder ignored = (ResultHolder) arg;
            return null;
        }
        default:
        {
            ResultHolder ignored = (ResultHolder) arg;
            return null;
        }
        }
    }
}
