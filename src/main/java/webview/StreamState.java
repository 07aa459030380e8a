package webview;

public final class StreamState{
    public final Header source;
    public final g0.f0_2 counter;
    public final g0.s_2 buffer;
    public boolean finished;
    public long position;
    public boolean flushed;
    public boolean closed;
    public StreamState(Header source,g0.f0_2 counter){
        this.source=source;
        this.counter=counter;
        // Each instance gets its own fresh 64-byte array for its buffer.
        buffer=new g0.s_2(new byte[64],64);
    }
}
