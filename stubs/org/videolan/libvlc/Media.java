/* Stand-in for libVLC's Media (org.videolan.libvlc.Media): a media made from a Uri or a local path,
 * with the options and decoder choice it was given. Only a local file can be played (the stand-in
 * reaches no network); a Uri with no path names no file. It decodes nothing, so once played its stats
 * count no picture or audio buffer; before that it has none. Parsing reads only a file's first line
 * and its size: a YUV4MPEG2 file (8-bit colour space) has one video track with the header's width,
 * height and frame rate, and a length from its frame count; any other file has no video track. */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    public final LibVLC libVLC;
    /** The local file this media names, or null for any other kind of location. */
    public final File file;
    public final ArrayList<String> options = new ArrayList<>();
    public boolean hwDecoderEnabled = true;
    public boolean played;
    public boolean released;
    /** Set by parse: the video track (null for none) and the length in milliseconds. */
    public IMedia.VideoTrack videoTrack;
    public long length;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.file = "file".equals(uri.getScheme()) && uri.getPath() != null ? new File(uri.getPath()) : null;
    }

    public Media(LibVLC libVLC, String path) {
        this.libVLC = libVLC;
        this.file = new File(path);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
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

    /**
     * Reads the header "YUV4MPEG2 W<width> H<height> F<num>:<den> [C<colour space>] ..."; every frame
     * after it is "FRAME\n" and its planes.
     */
    void parse() {
        videoTrack = null;
        length = 0;
        StringBuilder header = new StringBuilder();
        try (InputStream in = new FileInputStream(file)) {
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0 || header.length() > 200) {
                    return;
                }
                header.append((char) c);
            }
        } catch (IOException e) {
            return;
        }
        String[] fields = header.toString().split(" ");
        int width = 0, height = 0, num = 0, den = 0;
        String colour = "420jpeg";
        try {
            for (int i = 1; i < fields.length; i++) {
                String value = fields[i].substring(1);
                switch (fields[i].charAt(0)) {
                    case 'W': width = Integer.parseInt(value); break;
                    case 'H': height = Integer.parseInt(value); break;
                    case 'F': num = Integer.parseInt(value.split(":")[0]); den = Integer.parseInt(value.split(":")[1]); break;
                    case 'C': colour = value; break;
                    default: break;
                }
            }
        } catch (RuntimeException e) {
            return;
        }
        if (!fields[0].equals("YUV4MPEG2") || width <= 0 || height <= 0 || !colour.matches("420(jpeg|paldv|mpeg2)?|422|444|444alpha|mono")) {
            return;
        }
        long luma = (long) width * height;
        long chroma = colour.startsWith("420") ? 2L * ((width + 1) / 2) * ((height + 1) / 2)
                : colour.equals("422") ? 2L * ((width + 1) / 2) * height
                : colour.startsWith("444") ? (colour.equals("444") ? 2 : 3) * luma : 0;
        long frames = (file.length() - header.length() - 1) / ("FRAME\n".length() + luma + chroma);
        length = num > 0 && den > 0 ? frames * 1000 * den / num : 0;
        videoTrack = new IMedia.VideoTrack(colour.equals("mono") ? "GREY" : "I" + colour.substring(0, 3), null, width, height, num, den);
    }
}
