package tasks;

import platform.ChannelResult;

/** Passes an error to the delegate of a forwarding (mode 2) result, on the thread that runs it. */
public final class ErrorTask implements Runnable {
    public final ChannelResult forwarder;
    public final String errorCode;
    public final String errorMessage;
    public final Object errorDetails;
    public final int kind;

    public ErrorTask(ChannelResult forwarder, String errorCode, String errorMessage, Object errorDetails, int kind) {
        this.forwarder = forwarder;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((ChannelResult) forwarder.payload).error(errorCode, errorMessage, errorDetails);
    }
}
