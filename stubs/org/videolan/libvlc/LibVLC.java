/* Stand-in for libVLC's LibVLC (org.videolan.libvlc.LibVLC): the library instance made with its
 * options. It loads no native library: the project's own code loads them before making one. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    public final Context context;
    public final List<String> options;
    public boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
