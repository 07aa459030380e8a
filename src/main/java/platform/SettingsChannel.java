/*
 * Opens the "flutter/settings" method channel on the given messenger with the shared MessageCodecs
 * codec, and holds an AppLifecycle instance.
 */
package platform;

import channels.MethodChannel;

import common.AppLifecycle;

import dart.EngineMessenger;

import messaging.MessageCodecs;

public final class SettingsChannel {
    public final AppLifecycle lifecycle = new AppLifecycle(11);

    public final MethodChannel channel;

    public SettingsChannel(EngineMessenger messenger) {
        channel = new MethodChannel(messenger, "flutter/settings", MessageCodecs.INSTANCE, null, 9);
    }
}
