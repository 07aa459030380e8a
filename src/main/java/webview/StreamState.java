/*
 * Bundles one elementary stream's reading state: the ElementaryStreamReader and TimestampAdjuster
 * passed in, a 64-byte ParsableBitArray allocated for each instance, and public flags and a
 * position that callers update.
 */
package webview;

import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.ts.ElementaryStreamReader;

public final class StreamState{
    public final ElementaryStreamReader source;
    public final TimestampAdjuster counter;
    public final ParsableBitArray buffer;
    public boolean finished;
    public long position;
    public boolean flushed;
    public boolean closed;
    public StreamState(ElementaryStreamReader source,TimestampAdjuster counter){
        this.source=source;
        this.counter=counter;
        buffer=new ParsableBitArray(new byte[64],64);
    }
}
