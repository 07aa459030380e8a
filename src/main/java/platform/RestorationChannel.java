/*
 * Holds restoration bytes and flags for the "flutter/restoration" method channel, whose incoming
 * calls are handed to a ModeCallback built around this object. buildRestorationMessage wraps data
 * in a map for the framework.
 */
package platform;

import channels.MethodChannel;


import app.device.ModeCallback;

import dart.EngineMessenger;

import messaging.Codecs;

import java.util.HashMap;

public final class RestorationChannel {
    public final boolean enabled;
    /**
     * Also written by a mode-0 ChannelResult when it succeeds.
     */
    public byte[] restorationData;
    public boolean hasRestoredData;
    public boolean awaitingRestoration;

    public ChannelResult pendingResult;
    public final MethodChannel channel;

    public RestorationChannel(EngineMessenger messenger, boolean restorationEnabled) {
        channel = new MethodChannel(messenger, "flutter/restoration", Codecs.INSTANCE, null, 10);
        hasRestoredData = false;
        awaitingRestoration = false;
        this.enabled = restorationEnabled;
        this.channel.setMethodCallHandler(new ModeCallback(10, this));
    }

    public static HashMap buildRestorationMessage(byte[] restorationData) {
        HashMap restorationMessage = new HashMap();
        // Always sends enabled as true, whatever the enabled field holds.
        restorationMessage.put("enabled", Boolean.valueOf(true));
        restorationMessage.put("data", restorationData);
        return restorationMessage;
    }
}
