/* Stand-in for libVLC's Media (org.videolan.libvlc.Media): a media made from a Uri or a local path,
 * with the options and decoder choice it was given. Only a local file can be played (the stand-in
 * reaches no network). It decodes nothing, so once played its stats count no picture or audio
 * buffer; before that it has none. */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    public final LibVLC libVLC;
    /** The local file this media names, or null for any other kind of location. */
    public final File file;
    public final ArrayList<String> options = new ArrayList<>();
    public boolean hwDecoderEnabled = true;
    public boolean hwDecoderForced;
    public boolean played;
    public boolean released;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    public Media(LibVLC libVLC, String path) {
        this.libVLC = libVLC;
        this.file = new File(path);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public IMedia.Stats getStats() {
        return played ? new IMedia.Stats(0, 0, 0, 0) : null;
    }

    public void release() {
        released = true;
    }
}
