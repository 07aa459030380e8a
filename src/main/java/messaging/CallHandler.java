package messaging;

import calls.IncomingCall;

import platform.ChannelResult;

/** Answers method calls that arrive on a channel. */
public interface CallHandler {
    void onMethodCall(IncomingCall call, ChannelResult result);
}
