package common;

import platform.ChannelResult;

/**
 * Answers a result on the thread that runs it. Kind 21 tells target that the method is not
 * implemented; kind 27 passes value to the delegate of target, a forwarding (mode 2) result.
 */
public final class ResultTask implements Runnable {
    public final int kind;
    public final ChannelResult target;
    public final Object value;

    public ResultTask(int kind, ChannelResult target) {
        this(kind, target, null);
    }

    public ResultTask(int kind, ChannelResult target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 21) {
            target.notImplemented();
        } else {
            ((ChannelResult) target.payload).success(value);
        }
    }
}
