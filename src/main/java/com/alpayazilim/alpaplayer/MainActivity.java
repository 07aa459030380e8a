/*
 * Sets up the Flutter activity. onCreate installs a CrashHandler as the default uncaught-exception
 * handler. configureFlutterEngine registers the VLC and Exo players, the app's method channels,
 * the PiP channel, and the webview's Pigeon channels and view factories. cleanUpFlutterEngine
 * stops and releases every player when the engine goes away. The PiP fields hold the state that
 * buildPipParams reads to choose its buttons, and pipActionReceiver sends the chosen button back
 * to Dart through pipChannel, which configureFlutterEngine creates.
 */
package com.alpayazilim.alpaplayer;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import a1.VideoPlayerPlugin;

import app.device.ChannelCallHandler;
import app.device.CrashHandler;
import app.device.PlayerReleaseAction;
import app.device.VlcPlayerPlugin;
import app.device.VlcPlayerSession;
import app.device.VlcViewFactory;
import app.player.PlaybackSession;
import app.player.PlayerConfigurator;
import app.player.SubtitleBridge;

import channels.MethodChannel;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;

import webview.WebViewPigeonHandler;

/** The app's start: installs the crash guard and joins every channel, view factory and plugin. */
public class MainActivity extends FlutterActivity {
    public VlcPlayerPlugin vlcPlayerPlugin;
    public VideoPlayerPlugin videoPlayer;
    public MethodChannel pipChannel;
    public boolean autoEnterPip;
    /**
     * Starts true, so the first PiP params show a pause button.
     */
    public boolean pipPlaying = true;
    public boolean pipSeekable;
    /**
     * cleanUpFlutterEngine unregisters the receiver only while this is true, since unregistering a
     * receiver that is not registered throws.
     */
    public boolean pipReceiverRegistered;

    /** Forwards the PiP control the user chose ("play", "pause", "seekBack", "seekForward") to Dart. */
    public final BroadcastReceiver pipActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's action string is the only argument, and no callback is given, so Dart's
            // answer is ignored.
            pipChannel.invokeMethod("action", intent.getStringExtra("action"), null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A relaunch replaces the guard it installed before instead of wrapping it again.
        if (previous instanceof CrashHandler) {
            previous = ((CrashHandler) previous).defaultHandler;
        }
        // The previous handler is kept as the CrashHandler's defaultHandler. Installing it before
        // super.onCreate also covers failures while the engine starts.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous, getApplicationContext()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        DartExecutor messenger = flutterEngine.getDartExecutor();
        vlcPlayerPlugin = new VlcPlayerPlugin(this, messenger, flutterEngine.getRenderer());
        flutterEngine.getPlatformViewsController().registerViewFactory("alpa_player/vlc_view", vlcPlayerPlugin.viewFactory);
        // Each array index is the kind its ChannelCallHandler gets: storage 0, installer 1, device
        // 2, window 3. Reordering the array changes which handler serves which channel.
        String[] appChannels = {"alpa_player/storage", "alpa_player/installer", "alpa_player/device", "alpa_player/window"};
        for (int kind = 0; kind < appChannels.length; kind++) {
            new MethodChannel(messenger, appChannels[kind]).setMethodCallHandler(new ChannelCallHandler(this, kind));
        }
        pipChannel = new MethodChannel(messenger, "alpa_player/pip");
        // The PiP handler is given the channel itself instead of a kind.
        pipChannel.setMethodCallHandler(new ChannelCallHandler(this, pipChannel));

        new MethodChannel(messenger, "alpa_player/exo").setMethodCallHandler(new WebViewPigeonHandler(8));
        MethodChannel exoText = new MethodChannel(messenger, "alpa_player/exo_text");
        exoText.setMethodCallHandler(new WebViewPigeonHandler(9));
        // Both bridges send their events on exo_text, and they get it here, before the video
        // plugin exists to create players.
        SubtitleBridge.channel = exoText;
        PlayerConfigurator.channel = exoText;
        videoPlayer = new VideoPlayerPlugin(this, messenger);
        flutterEngine.getPlatformViewsController().registerViewFactory("alpa_player/exo_view", new VlcViewFactory(videoPlayer));

        webview.WebViewApi webViewApi = new webview.WebViewApi(this);
        app.common.CommonUtils.setUpWebViewChannels(messenger, webViewApi);
        app.common.CommonUtils.setUpCookieManagerChannels(messenger, webViewApi);
        app.common.CommonUtils.setUpSslCertificateChannels(messenger, webViewApi);
        w4.Clients.setUp(messenger, webViewApi);
        // WebViewPigeonHandler.onMessage's host calls by type; 24 takes its default branch (proceed).
        int[] hostTypes = {14, 15, 16, 18, 20, 21, 22, 23, 24};
        String[] hostCalls = {"AndroidMessage.sendToTarget", "Certificate.getEncoded", "CustomViewCallback.onCustomViewHidden",
                "GeolocationPermissionsCallback.invoke", "PermissionRequest.grant", "PermissionRequest.deny",
                "SslError.getPrimaryError", "SslErrorHandler.cancel", "SslErrorHandler.proceed"};
        // Each Pigeon channel is named after hostCalls[i] and served by a handler of type
        // hostTypes[i], so both arrays must stay aligned and of equal length. They are message
        // channels (kind 9) using the registrar's codec.
        for (int i = 0; i < hostTypes.length; i++) {
            new MethodChannel(messenger, "dev.flutter.pigeon.webview_flutter_android." + hostCalls[i], webViewApi.registrar.getCodec(), null, 9)
                    .setMessageHandler(new WebViewPigeonHandler(hostTypes[i]));
        }
        // The webview view factory is a VlcViewFactory given the registrar's instances instead of
        // a player plugin.
        flutterEngine.getPlatformViewsController().registerViewFactory("plugins.flutter.io/webview", new VlcViewFactory(webViewApi.registrar.instances));
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        VlcPlayerPlugin plugin = vlcPlayerPlugin;
        // Late events and queued opens see the flag and stay quiet.
        plugin.active = true;
        // A copy of the sessions is iterated, so the loop does not depend on plugin.players
        // changing while sessions stop.
        for (Object session : new ArrayList(plugin.players.values())) {
            ((VlcPlayerSession) session).stop(null);
        }
        // The release action is queued before shutdown, since an executor's shutdown refuses new
        // tasks but lets submitted ones finish.
        plugin.runOnExecutor(new PlayerReleaseAction(2, plugin));
        plugin.executor.shutdown();
        if (pipReceiverRegistered) {
            unregisterReceiver(pipActionReceiver);
            pipReceiverRegistered = false;
        }
        // Disposes the entry at index 0 until none remain, because each dispose removes that entry
        // from sessions.
        while (videoPlayer.sessions.size() > 0) {
            videoPlayer.dispose(videoPlayer.sessions.keyAt(0), (PlaybackSession) videoPlayer.sessions.valueAt(0));
        }
    }

    public boolean isPipSupported() {
        // PiP needs API 26 (O) and the device's picture-in-picture feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** Play or pause, plus rewind and forward when seekable; auto-enter from API 31. */
    public PictureInPictureParams buildPipParams() {
        ArrayList<RemoteAction> actions = new ArrayList<>();
        if (pipSeekable) {
            // When seekable, the buttons run rewind, play or pause, then forward; otherwise only
            // the play or pause button is shown.
            actions.add(pipAction(android.R.drawable.ic_media_rew, "seekBack", 1));
        }
        actions.add(pipPlaying
                ? pipAction(android.R.drawable.ic_media_pause, "pause", 2)
                : pipAction(android.R.drawable.ic_media_play, "play", 3));
        if (pipSeekable) {
            actions.add(pipAction(android.R.drawable.ic_media_ff, "seekForward", 4));
        }
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setActions(actions);
        // setAutoEnterEnabled exists only from API 31, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnterPip);
        }
        return builder.build();
    }

    private RemoteAction pipAction(int icon, String action, int requestCode) {
        // The package limits the broadcast to this app; the "action" extra is the string
        // pipActionReceiver forwards.
        Intent intent = new Intent("com.alpayazilim.alpaplayer.PIP_ACTION").setPackage(getPackageName()).putExtra("action", action);
        // Each button needs its own request code, because PendingIntents whose intents differ only
        // in extras would be treated as the same one.
        PendingIntent pending = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        // The action string serves as both the title and the content description.
        return new RemoteAction(Icon.createWithResource(this, icon), action, action, pending);
    }
}
