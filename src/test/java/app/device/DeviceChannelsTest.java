/*
 * Robolectric tests for the app's native channels (storage, installer, device, window and
 * picture-in-picture), driven through the DartSide harness as the Dart side would call them. Each
 * test takes the harness's MainActivity, prepares shadowed platform state, invokes a channel
 * method by name and checks either the reply or its effect on the activity, window, package
 * manager or the messages sent back to Dart. The crash tests also call CrashHandler, CommonUtils
 * and DeviceInfo directly rather than through a channel.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.RemoteAction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.WindowManager;

import com.alpayazilim.alpaplayer.MainActivity;

import harness.DartSide;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelsTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own harness.
     */
    private final DartSide dart = new DartSide();

    /**
     * Builds a map from alternating key and value arguments, e.g. args("path", p) gives {path=p}.
     * An odd count throws on pairs[i + 1], and a repeated key keeps its last value.
     */
    private static Map args(Object... pairs) {
        HashMap map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void storageSpaceOfAPathTheFilesDirOrAnError() {
        String cache = dart.activity().getCacheDir().getPath();
        // With 100 total, 30 free and 20 available blocks, the expected reply is free = 20 * 4096
        // = 81920 and total = 100 * 4096 = 409600. So "free" follows the available count, not the
        // free one.
        ShadowStatFs.registerStats(cache, 100, 30, 20);
        assertEquals(args("free", 20 * 4096, "total", 100 * 4096), dart.ok("alpa_player/storage", "space", args("path", cache)));
        assertTrue(((Map) dart.ok("alpa_player/storage", "space", null)).containsKey("total"));
        // A non-string path makes the call fail, and the reply's first element is the "storage"
        // error code.
        assertEquals("storage", dart.call("alpa_player/storage", "space", args("path", 5)).get(0));
        assertNull(dart.call("alpa_player/storage", "nothing", null));
    }

    @Test
    public void installerOpensSettingsAndInstallsOnlyFromTheCacheDir() throws Exception {
        MainActivity activity = dart.activity();
        assertEquals(null, dart.ok("alpa_player/installer", "openSettings", null));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.alpayazilim.alpaplayer"), settings.getData());
        // With activity checking on, a start that no activity resolves throws, so openSettings
        // must report the "settings" error. It is switched off again so that the install starts
        // below are not rejected.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("settings", dart.call("alpa_player/installer", "openSettings", null).get(0));
        shadowOf(activity.getApplication()).checkActivities(false);

        // FileProvider caches its roots across tests, while each test gets a new data dir.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The static cache is private, so reflection is needed to reach it and clear it before the
        // content URI is built.
        cache.setAccessible(true);
        ((Map) cache.get(null)).clear();
        File apk = new File(activity.getCacheDir(), "update.apk");
        assertTrue(apk.createNewFile());
        // A file inside the cache dir installs: the started intent carries a content URI from the
        // updates authority, the package-archive type and a read grant.
        assertEquals(true, dart.ok("alpa_player/installer", "install", args("path", apk.getPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.alpayazilim.alpaplayer.updates", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // This directory's path begins with the cache dir's path string but lies outside it. It
        // must be rejected even though the file exists.
        File sibling = new File(activity.getCacheDir().getPath() + "2", "update.apk");
        sibling.getParentFile().mkdirs();
        assertTrue(sibling.createNewFile());
        // Reaches the same sibling file through "..". Together with a missing file inside the
        // cache dir, each of these three paths must give false.
        File escaping = new File(activity.getCacheDir(), "../" + activity.getCacheDir().getName() + "2/update.apk");
        for (String path : Arrays.asList(sibling.getPath(), escaping.getPath(), activity.getCacheDir() + "/missing.apk")) {
            // The path is the assertion message, so a failure names the case.
            assertEquals(path, false, dart.ok("alpa_player/installer", "install", args("path", path)));
        }
        assertEquals(false, dart.ok("alpa_player/installer", "install", null));
    }

    @Test
    public void deviceReportsCapabilitiesBytesAndInfo() {
        Map caps = (Map) dart.ok("alpa_player/device", "capabilities", null);
        // The expected value is the SDK level the Robolectric runner emulates here.
        assertEquals(35, caps.get("sdk"));
        // No AV1 decoder is registered in this test, so the av1 entry holds only supported=false.
        assertEquals(Collections.singletonMap("supported", false), ((Map) caps.get("video")).get("av1"));
        assertTrue(((Map) caps.get("display")).containsKey("width"));
        assertTrue(dart.ok("alpa_player/device", "rxBytes", null) instanceof Number);
        Map info = (Map) dart.ok("alpa_player/device", "info", null);
        assertEquals("com.alpayazilim.alpaplayer", info.get("package"));
        assertTrue(info.containsKey("androidId") && info.containsKey("signature"));
        assertEquals(Arrays.asList(false, false), Arrays.asList(info.get("debuggable"), info.get("rooted")));
    }

    /**
     * Registers one shadow decoder for a 1920x1080 format with a single profile level. The codec
     * list persists until Robolectric resets it between tests.
     */
    private static void addDecoder(String name, String mime, boolean hardware, int profile) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setColorFormats(new int[]{21}).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level(profile)}).build())
                .build());
    }

    /**
     * Every level built here uses the same HEVC main-tier level, including the one attached to the
     * AVC decoder.
     */
    private static MediaCodecInfo.CodecProfileLevel level(int profile) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = profile;
        level.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
        return level;
    }

    @Test
    public void videoCodecsPreferHardwareDecodersAndReportMain10() throws Exception {
        // The software HEVC decoder supports Main10, while the hardware one below supports only
        // Main. The expected main10=false shows the flag follows the chosen hardware decoder, not
        // any decoder.
        addDecoder("c2.android.hevc.decoder", "video/hevc", false, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10);
        addDecoder("c2.vendor.hevc.decoder", "video/hevc", true, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);
        // The only AVC decoder is software: the reply still names it, with fhd30 true and uhd30
        // false, and h264 carries no main10 key.
        addDecoder("c2.android.avc.decoder", "video/avc", false, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        Map video = DeviceInfo.videoCodecs();
        Map hevc = (Map) video.get("hevc");
        assertEquals(Arrays.asList(true, true, "c2.vendor.hevc.decoder", false),
                Arrays.asList(hevc.get("supported"), hevc.get("hardware"), hevc.get("decoder"), hevc.get("main10")));
        Map avc = (Map) video.get("h264");
        assertEquals(Arrays.asList(false, "c2.android.avc.decoder", true, false),
                Arrays.asList(avc.get("hardware"), avc.get("decoder"), avc.get("fhd30"), avc.get("uhd30")));
        assertFalse(avc.containsKey("main10"));

        Signature certificate = new Signature(new byte[]{1, 2, 3});
        PackageInfo packageInfo = shadowOf(dart.activity().getPackageManager()).getInternalMutablePackageInfo("com.alpayazilim.alpaplayer");
        // Replaces the package's signing info so that "info" hashes this certificate. The expected
        // value is the upper-case SHA-256 hex of its bytes, two digits per byte.
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(new Signature[]{certificate});
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), ((Map) dart.ok("alpa_player/device", "info", null)).get("signature"));
    }

    @Test
    public void aCrashIsSavedAndLastExitReadsIt() throws Exception {
        // The chain is four throwables deep, with three causes below the top one.
        // RuntimeException's message is built from its cause's text, so the assertion that
        // "java.lang.Exception" is absent also shows messages are left out of the trace.
        Throwable deep = new IllegalStateException("boom", new RuntimeException(new Error(new Exception())));
        // Goes through whatever default handler is installed at this point, which is expected to
        // save the crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker-7"), deep);
        android.app.ActivityManager am = (android.app.ActivityManager) dart.activity().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // The recorded ANR exit is reported by lastExit as "anr", next to the saved thread name.
        shadowOf(am).addApplicationExitInfo("com.alpayazilim.alpaplayer", 1, android.app.ApplicationExitInfo.REASON_ANR, 100);
        Map exit = (Map) dart.ok("alpa_player/device", "lastExit", null);
        assertEquals("worker-7", exit.get("thread"));
        assertEquals("anr", exit.get("exitReason"));
        String trace = (String) exit.get("trace");
        assertTrue(trace.startsWith("java.lang.IllegalStateException\n"));
        // Two "<- " separators mean only the top three throwables appear, and the innermost
        // Exception is dropped.
        assertEquals("three causes at most", 2, trace.split("<- ").length - 1);
        assertFalse(trace.contains("java.lang.Exception"));

        // The downstream handler throws. Since the call below completes and lastExit still shows
        // worker-7, this thread and exception pair is neither passed on nor saved.
        CrashHandler guard = new CrashHandler((t, e) -> {
            throw new AssertionError("passed on");
        }, dart.activity());
        guard.uncaughtException(new Thread("FinalizerWatchdogDaemon"), new TimeoutException());
        assertEquals("worker-7", ((Map) dart.ok("alpa_player/device", "lastExit", null)).get("thread"));
    }

    @Test
    public void crashTraceKeepsFourteenFramesPerThrowable() {
        Throwable error = new RuntimeException();
        // Twenty identical frames; the expected 15 lines are one header plus 14 kept frames.
        error.setStackTrace(Collections.nCopies(20, new StackTraceElement("C", "m", "F", 1)).toArray(new StackTraceElement[0]));
        app.common.CommonUtils.saveCrashInfo(dart.activity(), Thread.currentThread(), error);
        String trace = (String) app.common.CommonUtils.getCrashGuardInfo(dart.activity()).get("trace");
        assertEquals(15, trace.split("\n").length);
    }

    @Test
    public void windowSetsSecureAndKeepsAwake() {
        MainActivity activity = dart.activity();
        // Each window flag is set and then cleared, with its bit checked after every call.
        dart.ok("alpa_player/window", "setSecure", args("enabled", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        dart.ok("alpa_player/window", "setSecure", args("enabled", false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        dart.ok("alpa_player/window", "keepAwake", args("enabled", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        dart.ok("alpa_player/window", "keepAwake", args("enabled", false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void noSecureExtraCountsOnlyInDebuggableBuilds() {
        MainActivity activity = dart.activity();
        // The extra alone does not lift FLAG_SECURE. It takes effect only once the application
        // info is marked debuggable below.
        activity.setIntent(new Intent().putExtra("alpaNoSecure", true));
        dart.ok("alpa_player/window", "setSecure", args("enabled", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Mutates the activity's application info in place, so the next setSecure call sees a
        // debuggable build.
        activity.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        dart.ok("alpa_player/window", "setSecure", args("enabled", true));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void pipEntersAndForwardsActionsToDart() throws Exception {
        MainActivity activity = dart.activity();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(true, dart.ok("alpa_player/pip", "isSupported", null));
        dart.ok("alpa_player/pip", "setAutoEnter", args("enabled", true));
        assertTrue(activity.autoEnterPip);
        // A second setPipState call, even with null arguments, must not register a second
        // receiver.
        dart.ok("alpa_player/pip", "setPipState", args("playing", false, "seekable", true));
        dart.ok("alpa_player/pip", "setPipState", null);
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        assertEquals(true, dart.ok("alpa_player/pip", "enter", null));
        // Read here so that the list read after the action begins with the pause message, as index
        // 0 below expects.
        dart.sentToDart();
        // No "playing" counts as playing and no "seekable" as not: one action, pause.
        List<RemoteAction> actions = activity.buildPipParams().getActions();
        assertEquals(1, actions.size());
        // Firing the action's pending intent reaches the registered receiver; the harness then
        // runs the pending work before the sent messages are read.
        actions.get(0).getActionIntent().send();
        dart.run(10);
        List<Object[]> sent = dart.sentToDart();
        assertEquals("alpa_player/pip", sent.get(0)[0]);
        // The message sent back to Dart has the form {method: action, args: pause}.
        assertEquals(args("method", "action", "args", "pause"), sent.get(0)[1]);
    }

    @Test
    public void pipWithoutTheFeatureNeverEnters() {
        MainActivity activity = dart.activity();
        // With the feature off, isSupported is false, setPipState registers no receiver and enter
        // returns false.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertEquals(false, dart.ok("alpa_player/pip", "isSupported", null));
        dart.ok("alpa_player/pip", "setPipState", args("playing", true));
        assertFalse(activity.pipReceiverRegistered);
        assertEquals(false, dart.ok("alpa_player/pip", "enter", null));
    }
}
