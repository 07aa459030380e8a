/*
 * Collects device facts into one map: build fields, CPU cores, TV feature flags, memory figures,
 * display size, and which video and audio codecs have decoders. deviceInfo is the entry point and
 * calls displayInfo, videoCodecs and audioCodecs. Each call sits in its own catch, so a failure
 * leaves only that key absent. The codec queries read the regular codec list again on each call
 * and consider decoders only. videoCodecs walks the static name-to-MIME table codecMimeTypes and
 * tests resolutions through anyCapabilityMatches with VideoCapabilityCheck predicates.
 */
package app.device;

import java.util.Arrays;

import app.common.CommonUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import collections.MapBuilder;
import core.ErrorResult;
import core.KeyValue;
import functions.ValueMapper;
import maps.SizeWriter;

public abstract class DeviceInfo
{
    /**
     * Maps a short codec name to its video MIME type, and these names become the keys of the
     * videoCodecs result. It is declared as Object, so videoCodecs casts it to Map<String, String>
     * before iterating.
     */
    public static final Object codecMimeTypes;

    static
    {
        KeyValue[] arr = new KeyValue[]{
                new KeyValue("h264", "video/avc"),
                new KeyValue("hevc", "video/hevc"),
                new KeyValue("vp9", "video/x-vnd.on2.vp9"),
                new KeyValue("av1", "video/av01"),
                new KeyValue("mpeg2", "video/mpeg2")};

        codecMimeTypes = MapBuilder.of(arr);
    }

    /**
     * Each short audio name maps to a Boolean from supportsMimeType. Audio gets no hardware, size
     * or profile detail, unlike video.
     */
    public static Map audioCodecs()
    {
        MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

        KeyValue[] arr = new KeyValue[]{
                new KeyValue("aac", supportsMimeType(codecInfos, "audio/mp4a-latm")),
                new KeyValue("ac3", supportsMimeType(codecInfos, "audio/ac3")),
                new KeyValue("eac3", supportsMimeType(codecInfos, "audio/eac3")),
                new KeyValue("dts", supportsMimeType(codecInfos, "audio/vnd.dts")),
                new KeyValue("mp2", supportsMimeType(codecInfos, "audio/mpeg-L2"))};

        return MapBuilder.of(arr);
    }

    /**
     * Scans every codec and each of its supported types, skipping encoders and null type strings.
     * The match ignores case, and an empty codec array gives false.
     */
    public static final boolean supportsMimeType(MediaCodecInfo[] codecInfos, String mimeType)
    {
        for (MediaCodecInfo item : codecInfos)
            if (!item.isEncoder())
                for (String s : item.getSupportedTypes())
                    if (s != null && s.equalsIgnoreCase(mimeType))
                        return true;

        return false;
    }

    public static Map displayInfo(Context context)
    {
        int width = 0, height = 0;

        // Use the largest supported display mode, falling back to the real size
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        for (Display.Mode item : display.getSupportedModes())
        {
            // Areas are computed as long so large modes cannot overflow int. A mode replaces the
            // current one only when its area is strictly larger, so the first of equal-area modes
            // is kept. Example: 1920x1080 (2073600) followed by 3840x2160 (8294400) ends at
            // 3840x2160.
            if (item.getPhysicalWidth() * (long) item.getPhysicalHeight() > width * (long) height)
            {
                height = item.getPhysicalHeight();
                width = item.getPhysicalWidth();
            }
        }

        // width is still 0 only when no mode had a positive area, for example an empty mode array.
        // The real display size is then used instead.
        if (width == 0)
        {
            Point p = new Point();
            display.getRealSize(p);
            width = p.x;
            height = p.y;
        }

        // Report the longer side as width
        KeyValue[] arr = new KeyValue[]{
                new KeyValue("width", Math.max(width, height)),
                new KeyValue("height", Math.min(width, height))};

        // A portrait 1080x2400 display is reported as width 2400 and height 1080.
        return MapBuilder.of(arr);
    }

    /**
     * Returns a raw HashMap, and mediaPerformanceClass is added only on API 31 (S) and later.
     */
    public static HashMap deviceInfo(Context context)
    {
        HashMap ret = new HashMap();

        ret.put("sdk", android.os.Build.VERSION.SDK_INT);
        ret.put("model", android.os.Build.MODEL);
        ret.put("manufacturer", android.os.Build.MANUFACTURER);
        ret.put("hardware", android.os.Build.HARDWARE);
        ret.put("abis", Arrays.asList(android.os.Build.SUPPORTED_ABIS));
        // This is true when the device lists at least one 64-bit ABI.
        ret.put("is64bit", android.os.Build.SUPPORTED_64_BIT_ABIS.length != 0);
        ret.put("cpuCores", Runtime.getRuntime().availableProcessors());

        // Whether the device is a Fire TV device.
        ret.put("isFireTv", context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"));

        // Whether the device is an Android TV device.
        ret.put("isLeanback", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ret.put("mediaPerformanceClass", android.os.Build.VERSION.MEDIA_PERFORMANCE_CLASS);

        // If a call in this block throws, keys already written stay in the map and the later
        // memory keys are absent.
        try
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Integer division by 1048576 truncates to whole mebibytes. For example, 3,000,000,000
            // bytes gives 2861.
            ret.put("totalRamMb", (int) (memoryInfo.totalMem / (1024 * 1024)));
            ret.put("availRamMb", (int) (memoryInfo.availMem / (1024 * 1024)));
            ret.put("lowRamDevice", am.isLowRamDevice());
            ret.put("memoryClassMb", am.getMemoryClass());
            ret.put("largeMemoryClassMb", am.getLargeMemoryClass());
        }
        catch (Throwable ignored)
        {
        }

        try
        {
            ret.put("display", displayInfo(context));
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            ret.put("video", videoCodecs());
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            ret.put("audio", audioCodecs());
        }
        catch (Throwable ignored)
        {
        }

        return ret;
    }

    /**
     * Each codecMimeTypes entry yields either a map holding only supported=false or a detailed
     * map. The detailed map holds supported, hardware, decoder, four resolution flags and the
     * maximum size, and the hevc entry also holds main10.
     */
    public static HashMap videoCodecs()
    {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

        HashMap codecs = new HashMap();

        for (Map.Entry<String, String> item : ((Map<String, String>) codecMimeTypes).entrySet())
        {
            String key = item.getKey();
            String mime = item.getValue();
            ArrayList<MediaCodecInfo> res = new ArrayList<>();

            for (MediaCodecInfo c : infos)
            {
                if (!c.isEncoder())
                {
                    boolean found = false;

                    for (String s : c.getSupportedTypes())
                    {
                        // A null supported type would match only a null mime, and the table holds
                        // none.
                        if (s == null ? mime == null : s.equalsIgnoreCase(mime))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (found)
                        res.add(c);
                }
            }

            if (res.isEmpty())
            {
                codecs.put(key, Collections.singletonMap("supported", false));
            }
            else // Supported
            {
                // Prefer hardware decoders; before API 29 guess from the codec name
                ArrayList<MediaCodecInfo> hwInfos = new ArrayList<>();

                for (MediaCodecInfo c : res)
                {
                    boolean hw;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        hw = c.isHardwareAccelerated();
                    }
                    else
                    {
                        String codecNameLowerCase = c.getName().toLowerCase(Locale.ROOT);
                        // Names that start with the listed software prefixes, or contain .sw.,
                        // count as software. For example, OMX.google.h264.decoder is software,
                        // while any other name counts as hardware.
                        hw = !codecNameLowerCase.startsWith("omx.google.") && !codecNameLowerCase.startsWith("c2.android.")
                                && !codecNameLowerCase.contains(".sw.") && !codecNameLowerCase.startsWith("omx.ffmpeg.");
                    }

                    if (hw)
                        hwInfos.add(c);
                }

                // When any hardware decoder exists, only hardware decoders feed the decoder name,
                // resolution flags, maximum size and main10. Otherwise every matching software
                // decoder is used.
                if (!hwInfos.isEmpty())
                    res = hwInfos;

                HashMap info = new HashMap();
                info.put("supported", true);
                // This is true exactly when at least one matching decoder was judged to be
                // hardware.
                info.put("hardware", !hwInfos.isEmpty());

                if (res.isEmpty())
                    throw new NoSuchElementException("List is empty.");

                // The reported decoder is the first of the chosen decoders in codec-list order.
                info.put("decoder", res.get(0).getName());
                // Each flag is true if any chosen decoder supports that size at that frame rate.
                // The argument picks the check, from 0 (3840x2160 at 30) through 3 (1280x720 at
                // 30).
                info.put("uhd30", anyCapabilityMatches(res, mime, new VideoCapabilityCheck(0)));
                info.put("fhd60", anyCapabilityMatches(res, mime, new VideoCapabilityCheck(1)));
                info.put("fhd30", anyCapabilityMatches(res, mime, new VideoCapabilityCheck(2)));
                info.put("hd30", anyCapabilityMatches(res, mime, new VideoCapabilityCheck(3)));

                // Max codec size
                int maxWidth = 0;
                int maxHeight = 0;

                for (MediaCodecInfo c : res)
                {
                    try
                    {
                        // Heights are queried for a width of at most 1920
                        MediaCodecInfo.VideoCapabilities vcaps = c.getCapabilitiesForType(mime).getVideoCapabilities();

                        int width = vcaps.getSupportedWidths().getUpper();
                        // Example: a decoder with widths up to 4096 has its heights queried at
                        // width 1920.
                        int height = vcaps.getSupportedHeightsFor(Math.min(width, 1920)).getUpper();

                        // The width and height pair with the largest area wins. Decoders whose
                        // capability query throws are skipped, and if all of them throw, both
                        // values stay 0.
                        if (width * (long) height > maxWidth * (long) maxHeight)
                        {
                            maxWidth = width;
                            maxHeight = height;
                        }
                    }
                    catch (Throwable ignored)
                    {
                    }
                }

                SizeWriter.putInts(maxWidth, info, "maxWidth", maxHeight, "maxHeight");

                // Only the hevc entry gets main10. It is true when any chosen decoder lists the
                // Main10 or Main10 HDR10 profile.
                if (CommonUtils.equalsNullSafe(key, "hevc"))
                {
                    boolean main10 = false;

                    if (!res.isEmpty())
                    {
                        for (MediaCodecInfo c : res)
                        {
                            Object profileResult;

                            try
                            {
                                MediaCodecInfo.CodecProfileLevel[] levels = c.getCapabilitiesForType(mime).profileLevels;
                                int len = levels.length;
                                boolean profile = false;

                                for (int i = 0; i < len; i++)
                                {
                                    int value = levels[i].profile;

                                    if (value == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 || value == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10)
                                    {
                                        profile = true;
                                        break;
                                    }
                                }

                                profileResult = profile;
                            }
                            catch (Throwable error)
                            {
                                profileResult = new ErrorResult(error);
                            }

                            // A decoder whose profile query threw is recorded as an ErrorResult.
                            // success then stays false and the loop moves on to the next decoder.
                            Boolean success = Boolean.FALSE;

                            if (!(profileResult instanceof ErrorResult))
                                success = (Boolean) profileResult;

                            if (success)
                            {
                                main10 = true;
                                break;
                            }
                        }
                    }

                    info.put("main10", main10);
                }

                codecs.put(key, info);
            }
        }

        return codecs;
    }

    /**
     * Returns true at the first codec whose video capabilities for mime satisfy predicate. Null
     * capabilities, a throwing query or predicate, and an empty list all count as no match.
     * predicate must return a Boolean when given VideoCapabilities.
     */
    public static final boolean anyCapabilityMatches(ArrayList codecs, String mime, ValueMapper predicate)
    {
        if (codecs.isEmpty())
            return false;

        boolean anyMatch = false;

        for (Object item : codecs)
        {
            MediaCodecInfo c = (MediaCodecInfo) item;
            Object action;

            try
            {
                MediaCodecInfo.VideoCapabilities vcaps = c.getCapabilitiesForType(mime).getVideoCapabilities();
                action = vcaps != null && (Boolean) predicate.apply(vcaps);
            }
            catch (Throwable error)
            {
                action = new ErrorResult(error);
            }

            Boolean success = Boolean.FALSE;

            if (!(action instanceof ErrorResult))
                success = (Boolean) action;

            if (success)
            {
                anyMatch = true;
                break;
            }
        }

        return anyMatch;
    }
}
