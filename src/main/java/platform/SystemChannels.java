/*
 * Wraps one method channel using the shared MessageCodecs codec: an engine messenger gives
 * "flutter/system", and an event messenger gives "flutter/keyevent".
 */
package platform;

import channels.MethodChannel;


import dart.EngineMessenger;

import messaging.EventMessenger;
import messaging.MessageCodecs;

public final class SystemChannels {

  public final MethodChannel channel;

  public SystemChannels(EngineMessenger messenger) {
    channel = new MethodChannel(messenger, "flutter/system", MessageCodecs.INSTANCE, null, 9);
  }

  public SystemChannels(EventMessenger messenger) {
    channel = new MethodChannel(messenger, "flutter/keyevent", MessageCodecs.INSTANCE, null, 9);
  }
}
