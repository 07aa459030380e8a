/*
 * Carries one channel reply and routes it by mode: mode 0 serves the restoration channel, mode 1
 * encodes through the incoming call's codec and sends the bytes to a reply callback, and mode 2
 * re-posts each outcome onto the main thread for a delegate result.
 */
package platform;

import common.ResultTask;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import calls.IncomingCall;

import dart.ReplyCallback;

import messaging.CallCodec;

import tasks.ErrorTask;

/** Result sink for a channel call; mode 2 forwards to another result on the main thread. */
public final class ChannelResult {
    /**
     * Decides how target and payload are cast; each mode expects different types in those fields.
     */
    public final int mode;
    public final Object target;
    public final Object payload;

    public ChannelResult(ChannelResult delegate) {
        this.mode = 2;
        this.target = new Handler(Looper.getMainLooper());
        this.payload = delegate;
    }

    public void notImplemented() {
        switch (mode) {
            case 0:
                // In mode 0, notImplemented does nothing.
                break;
            case 1:
                ((ReplyCallback) payload).reply(null);
                break;
            default:
                ((Handler) target)
                        .post(new ResultTask(21, (ChannelResult) payload));
                break;
        }
    }

    public void success(Object result) {
        switch (mode) {
            case 0:
                ((RestorationChannel) target).restorationData = (byte[]) payload;
                break;
            case 1:
                ((ReplyCallback) payload).reply(
                        ((CallCodec) ((IncomingCall) target).channel.codec).encodeSuccess(result));
                break;
            default:
                ((Handler) target)
                        .post(new ResultTask(27, this, result));
                break;
        }
    }

    public void error(
            String errorCode, String errorMessage, Object errorDetails) {
        switch (mode) {
            case 0:
                // In mode 0, errors are only logged and nothing is sent back.
                Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage);
                break;
            case 1:
                ((ReplyCallback) payload).reply(((CallCodec) ((IncomingCall) target).channel.codec).encodeError(errorCode, errorMessage, errorDetails));
                break;
            default:
                ((Handler) target)
                        .post(
                                new ErrorTask(this, errorCode, errorMessage, errorDetails, 0));
                break;
        }
    }

    private final void discard() {
    }

    /**
     * Callers must pair mode with matching target and payload types, or the casts in the methods
     * above throw ClassCastException.
     */
    public ChannelResult(int mode, Object target, Object payload) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }
}
