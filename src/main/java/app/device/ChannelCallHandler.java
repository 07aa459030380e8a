/*
 * Serves method-channel calls from the Dart side for one of five channels, chosen once by the
 * channel field: storage space, APK install permission and launch, device facts, window flags, and
 * picture-in-picture. Each call runs on the caller's thread and most branches reply inline through
 * the ChannelResult. "capabilities" and "lastExit" instead hand the result to a BackgroundTask on
 * a new thread, which replies later. Window calls post a SecureFlagTask or BackgroundTask to the
 * UI thread, which replies. The PiP branch stores its settings in fields of the activity and then
 * rebuilds the PiP params from the activity.
 */
package app.device;

import channels.MethodChannel;

import messaging.CallHandler;

import calls.IncomingCall;

import platform.ChannelResult;

import java.util.Arrays;

import collections.MapBuilder;

import core.KeyValue;


import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.alpayazilim.alpaplayer.MainActivity;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

/** Handles the MethodChannel calls of the storage, installer, device, window and PiP channels. */
public final class ChannelCallHandler implements CallHandler {
    /** Which channel this handler answers: 0 storage, 1 installer, 2 device, 3 window, otherwise PiP. */
    public final int channel;
    /**
     * Every branch reaches the platform through this activity: context, package manager, system
     * services, window and PiP calls.
     */
    public final MainActivity activity;

    /**
     * This form always builds a PiP handler: channel is fixed at 4, which falls to the default
     * branch of onMethodCall.
     */
    public ChannelCallHandler(
            final MainActivity activity,
            final MethodChannel appChannel
    ) {
        channel = 4;
        this.activity = activity;

    }

    /**
     * Dispatches on channel first, then on the method name in call.method. Any name a channel does not
     * know ends in result.notImplemented().
     */
    @Override
    public final void onMethodCall(final IncomingCall call, final ChannelResult result) {
        // The outer switch selects the channel and the inner switch selects the method. Inner
        // defaults come last, so they need no break.
        switch (channel) {
            case 0:
                switch (call.method) {
                    // The path argument is optional. When it is absent, StatFs measures the
                    // filesystem that holds the app's files directory. Free and total come back as
                    // byte counts.
                    case "space": {
                        try {
                            final String path =
                                    (String) call.argument("path");
                            final StatFs stat = new StatFs(
                                    path != null ? path : activity.getFilesDir().getAbsolutePath()
                            );
                            result.success(MapBuilder.of(new KeyValue[]{
                                    new KeyValue("free", stat.getAvailableBytes()),
                                    new KeyValue("total", stat.getTotalBytes())
                            }));
                        } catch (final Exception e) {
                            // A bad path that makes StatFs throw becomes error code "storage" with
                            // the exception's message.
                            result.error("storage", e.getMessage(), null);
                        }
                        break;
                    }
                    default:
                        result.notImplemented();
                }
                break;
            case 1: {
                // Path is read before the method switch, but only "install" uses it.
                final String path = (String) call.argument("path");
                switch (call.method) {
                    // Below API 26 there is no per-app install permission to ask about, so the
                    // reply is true without a PackageManager call. From API 26 on,
                    // canRequestPackageInstalls decides.
                    case "canInstall":
                        result.success(
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                        || activity.getPackageManager().canRequestPackageInstalls()
                        );
                        break;
                    case "openSettings":
                        try {
                            // Opens this package's own unknown-sources settings screen. If no
                            // activity can handle the intent, the error "settings" is returned
                            // instead.
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())
                            ));
                            result.success(null);
                        } catch (final Exception e) {
                            result.error("settings", "settings unavailable", null);
                        }
                        break;
                    case "install": {
                        try {
                            // A null path becomes the empty string. Its File is not a regular
                            // file, so the reply is false.
                            final File file = new File(
                                    path != null ? path : ""
                            );
                            // Both paths are canonical, so ".." and symlinks are resolved before
                            // the prefix test. Appending the separator requires the file to sit
                            // under the cache directory itself. For example, with cache at
                            // /x/cache, the file /x/cache/u.apk passes, while /x/cache2/u.apk and
                            // /x/cache/../u.apk fail.
                            final String cacheDir = activity.getCacheDir().getCanonicalPath();
                            if (file.isFile()
                                    && file.getCanonicalPath().startsWith(
                                    cacheDir + File.separator
                            )) {
                                // The authority is the package name plus ".updates". FileProvider
                                // throws IllegalArgumentException if no provider serves that
                                // authority and path, and the catch below turns that into false.
                                final Uri uri = FileProvider.getUriForFile(
                                        activity,
                                        activity.getPackageName() + ".updates",
                                        file
                                );
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                // The read grant lets the receiving installer open the content
                                // URI. NEW_TASK starts it in its own task.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                result.success(true);
                            } else {
                                result.success(false);
                            }
                        } catch (final Exception e) {
                            // Any failure, including a missing provider or no activity to view the
                            // archive, is reported as false rather than as an error.
                            result.success(false);
                        }
                        break;
                    }
                    default:
                        result.notImplemented();
                }
                break;
            }
            case 2:
                switch (call.method) {
                    case "capabilities":
                        // The result is not answered here. The BackgroundTask replies from the UI
                        // thread once its probe finishes.
                        new Thread(new BackgroundTask(activity, result, 0)).start();
                        break;
                    case "lastExit":
                        new Thread(new BackgroundTask(activity, result, 1)).start();
                        break;
                    case "rxBytes":
                        // Bytes received by this app's UID. TrafficStats reports its UNSUPPORTED
                        // value where per-UID counts are unavailable.
                        result.success(TrafficStats.getUidRxBytes(android.os.Process.myUid()));
                        break;
                    case "info": {
                        // androidId stays null if the lookup throws.
                        String androidId = null;
                        try {
                            androidId = Settings.Secure.getString(
                                    activity.getContentResolver(),
                                    Settings.Secure.ANDROID_ID
                            );
                        } catch (final Exception ignored) {
                        }
                        // The instanceof test yields null when the service is missing, and that
                        // null simply drops the UI-mode check.
                        final Object uiModeService = activity.getSystemService(Context.UI_MODE_SERVICE);
                        final UiModeManager uiModeManager = uiModeService instanceof UiModeManager
                                ? (UiModeManager) uiModeService : null;
                        // Any one signal marks a TV: television UI mode, the leanback feature, the
                        // vendor TV feature string, or the absence of a touchscreen. So a handheld
                        // without a touchscreen also reports true.
                        final boolean isTv = (uiModeManager != null
                                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                                || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                                || activity.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")
                                || !activity.getPackageManager()
                                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
                        // signature stays null unless every step below succeeds.
                        String signature = null;
                        try {
                            final Signature apkSignature;
                            // From API 28, signingInfo gives the current APK signers. Older
                            // releases read the deprecated signatures array. Either way only the
                            // first signer is used, and an empty or null list leaves it null.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                final SigningInfo signingInfo =
                                        activity.getPackageManager()
                                                .getPackageInfo(
                                                        activity.getPackageName(),
                                                        PackageManager.GET_SIGNING_CERTIFICATES
                                                )
                                                .signingInfo;
                                final Signature[] signatures =
                                        signingInfo != null ? signingInfo.getApkContentsSigners() : null;
                                apkSignature = signatures == null || signatures.length == 0
                                        ? null : signatures[0];
                            } else {
                                //noinspection deprecation
                                final Signature[] signatures =
                                        activity.getPackageManager()
                                                .getPackageInfo(
                                                        activity.getPackageName(),
                                                        PackageManager.GET_SIGNATURES
                                                )
                                                .signatures;
                                apkSignature = signatures == null || signatures.length == 0
                                        ? null : signatures[0];
                            }
                            // The 32-byte SHA-256 digest of the first signer's certificate bytes
                            // is passed to z4.c_2.P with the arguments shown, and its return
                            // becomes signature. Any exception on the way leaves signature null.
                            final byte[] raw = apkSignature != null ? apkSignature.toByteArray() : null;
                            if (raw != null) {
                                signature = z4.c_2.P(
                                        MessageDigest.getInstance("SHA-256").digest(raw),
                                        "",
                                        new VideoCapabilityCheck(4),
                                        30
                                );
                            }
                        } catch (final Exception ignored) {
                        }
                        // True when the installed app carries FLAG_DEBUGGABLE.
                        final boolean debuggable =
                                (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                        // Lowercasing with Locale.ROOT keeps these comparisons independent of the
                        // device language. Any single match sets emulator. For example, a
                        // fingerprint starting "generic/sdk_gphone" matches twice. The brand and
                        // device test is case-sensitive.
                        final String fingerprint = Build.FINGERPRINT.toLowerCase(Locale.ROOT);
                        final boolean emulator = fingerprint.startsWith("generic")
                                || fingerprint.contains("emulator")
                                || fingerprint.contains("/sdk_")
                                || Build.MODEL.toLowerCase(Locale.ROOT).contains("emulator")
                                || Build.MODEL.toLowerCase(Locale.ROOT).contains("android sdk")
                                || (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Genymotion"))
                                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                                || Build.PRODUCT.toLowerCase(Locale.ROOT).equals("google_sdk")
                                || Build.PRODUCT.toLowerCase(Locale.ROOT).contains("sdk_gphone")
                                || Build.PRODUCT.toLowerCase(Locale.ROOT).contains("emulator");
                        // rooted becomes true on the first listed path that exists, and the loop
                        // stops there. Only if none exist do build tags containing "test-keys"
                        // decide.
                        boolean rooted = false;
                        for (final Object suPath : Arrays.asList(new String[]{
                                "/system/bin/su", "/system/xbin/su", "/sbin/su",
                                "/system/app/Superuser.apk", "/system/bin/magisk",
                                "/data/adb/magisk", "/data/local/xbin/su"
                        })) {
                            if (new File((String) suPath).exists()) {
                                rooted = true;
                                break;
                            }
                        }
                        if (!rooted && Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                            rooted = true;
                        }
                        // All ten keys are always present. androidId and signature may be null,
                        // and the other values are never null.
                        result.success(MapBuilder.of(new KeyValue[]{
                                new KeyValue("androidId", androidId),
                                new KeyValue("isTv", isTv),
                                new KeyValue("model", Build.MODEL),
                                new KeyValue("manufacturer", Build.MANUFACTURER),
                                new KeyValue("sdk", Build.VERSION.SDK_INT),
                                new KeyValue("package", activity.getPackageName()),
                                new KeyValue("signature", signature),
                                new KeyValue("debuggable", debuggable),
                                new KeyValue("emulator", emulator),
                                new KeyValue("rooted", rooted)
                        }));
                        break;
                    }
                    default:
                        result.notImplemented();
                }
                break;
            case 3: {
                // One "enabled" argument serves both methods. A missing or null value counts as
                // false.
                final Boolean enabled = (Boolean) call.argument("enabled");
                switch (call.method) {
                    case "setSecure":
                        // FLAG_SECURE must change on the UI thread, so the task is posted and
                        // answers the result itself.
                        activity.runOnUiThread(new SecureFlagTask(
                                activity,
                                enabled != null && enabled,
                                result
                        ));
                        break;
                    case "keepAwake":
                        // Kind 2 of BackgroundTask adds FLAG_KEEP_SCREEN_ON, kind 3 clears it.
                        activity.runOnUiThread(new BackgroundTask(activity, result, enabled != null && enabled ? 2 : 3));
                        break;
                    default:
                        result.notImplemented();
                }
                break;
            }
            default:
                switch (call.method) {
                    // A missing value turns auto-enter off. From API 31, the params are reapplied
                    // so the setting applies at once. Failures there are ignored and the reply is
                    // still success.
                    case "setAutoEnter":
                        final Boolean autoEnter = (Boolean) call.argument("enabled");
                        activity.autoEnterPip = autoEnter != null && autoEnter;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.isPipSupported()) {
                            try {
                                activity.setPictureInPictureParams(activity.buildPipParams());
                            } catch (final Throwable ignored) {
                            }
                        }
                        result.success(null);
                        break;
                    case "isSupported":
                        result.success(activity.isPipSupported());
                        break;
                    case "setPipState": {
                        final Boolean pipPlaying = (Boolean) call.argument("playing");
                        // The defaults differ: a missing "playing" means true, while a missing
                        // "seekable" means false.
                        activity.pipPlaying = pipPlaying == null || pipPlaying;
                        final Boolean pipSeekable = (Boolean) call.argument("seekable");
                        activity.pipSeekable = pipSeekable != null && pipSeekable;
                        if (activity.isPipSupported()) {
                            // The flag is set before registering, so the receiver is registered at
                            // most once per activity instance however often this method is called.
                            if (!activity.pipReceiverRegistered) {
                                activity.pipReceiverRegistered = true;
                                final IntentFilter pipActions =
                                        new IntentFilter("com.alpayazilim.alpaplayer.PIP_ACTION");
                                // From API 33, registering a runtime receiver needs an export
                                // flag, so that release passes one and older releases make the
                                // plain call.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    activity.registerReceiver(
                                            activity.pipActionReceiver,
                                            pipActions,
                                            Context.RECEIVER_EXPORTED
                                    );
                                } else {
                                    activity.registerReceiver(activity.pipActionReceiver, pipActions);
                                }
                            }
                            // Params are rebuilt after every state change so the PiP controls
                            // reflect the new playing and seekable values. Errors are ignored.
                            try {
                                activity.setPictureInPictureParams(activity.buildPipParams());
                            } catch (final Throwable ignored) {
                            }
                        }
                        result.success(null);
                        break;
                    }
                    case "enter":
                        // Replies false when PiP is unsupported or entering throws. Otherwise it
                        // replies with whatever enterPictureInPictureMode returned.
                        boolean entered = false;
                        if (activity.isPipSupported()) {
                            try {
                                entered = activity.enterPictureInPictureMode(activity.buildPipParams());
                            } catch (final Exception ignored) {
                            }
                        }
                        result.success(entered);
                        break;
                    default:
                        result.notImplemented();
                }
        }
    }

    /**
     * channel selects the branch of onMethodCall as listed on the field.
     */
    public ChannelCallHandler(final MainActivity activity, final int channel) {
        this.channel = channel;
        this.activity = activity;
    }

}
