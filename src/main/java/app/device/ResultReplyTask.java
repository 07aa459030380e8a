package app.device;

import platform.ChannelResult;

import com.alpayazilim.alpaplayer.MainActivity;


import java.util.Map;

/** Delivers a background-computed result map on the UI thread. */
public final class ResultReplyTask implements Runnable {
    public final int kind;
    public final ChannelResult result;
    public final Map value;

    /**
     * The activity argument is not kept, and both kinds run the same code.
     */
    public ResultReplyTask(
            final MainActivity activity,
            final ChannelResult result,
            final Map value,
            final int kind
    ) { this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Throwables from result.success are swallowed, so a reply that fails cannot crash the UI
            // thread.
            case 0: try {
                    result.success(value);
                } catch (final Throwable ignored) {
                }
                break;
            default: try {
                    result.success(value);
                } catch (final Throwable ignored) {
                }
                break;
        }
    }
}
