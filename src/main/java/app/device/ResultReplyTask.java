package app.device;

import com.alpayazilim.alpaplayer.MainActivity;

import platform.k_2;

import java.util.Map;

/** Delivers a background-computed result map on the UI thread. */
public final class ResultReplyTask implements Runnable {
    public final int kind;
    public final k_2 result;
    public final Map value;

    /**
     * The activity argument is not kept, and both kinds run the same code.
     */
    public ResultReplyTask(
            final MainActivity activity,
            final k_2 result,
            final Map value,
            final int kind
    ) { this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Throwables from result.d are swallowed, so a reply that fails cannot crash the UI
            // thread.
            case 0: try {
                    result.d(value);
                } catch (final Throwable ignored) {
                }
                break;
            default: try {
                    result.d(value);
                } catch (final Throwable ignored) {
                }
                break;
        }
    }
}
