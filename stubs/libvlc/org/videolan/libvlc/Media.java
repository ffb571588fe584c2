/*
 * Stand-in for LibVLC's Media (see LibVLC in this folder). open() checks that the address can be
 * read, a file that exists or an http(s) address that answers 200, and reads the running time
 * from an MP4 header when one is found in the first megabyte; the pictures count is fed by
 * MediaPlayer while it plays.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;
    volatile int displayedPictures;

    public Media(LibVLC vlc, Uri uri) { this.uri = uri; }

    /**
     * Decoder choice and per-media options only tune native decoding, which is not done here.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) { }

    public void addOption(String option) { }

    @Override public Stats getStats() { return new Stats(displayedPictures); }

    @Override public void release() { }

    /**
     * Returns the length in milliseconds, or -1 when the source has no readable MP4 header, as a
     * live stream has; throws when the source cannot be opened.
     */
    long open() throws IOException {
        byte[] head;
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isFile() || file.length() == 0) throw new IOException("Cannot open " + uri);
            try (InputStream input = new FileInputStream(file)) { head = read(input); }
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(9000);
            try {
                if (connection.getResponseCode() != 200) throw new IOException("Cannot open " + uri);
                try (InputStream input = connection.getInputStream()) { head = read(input); }
            } finally { connection.disconnect(); }
        } else throw new IOException("Unsupported address " + uri);
        return mp4Length(head);
    }

    private static byte[] read(InputStream input) throws IOException {
        byte[] buffer = new byte[1 << 20];
        int filled = 0;
        for (int n; filled < buffer.length && (n = input.read(buffer, filled, buffer.length - filled)) > 0; ) filled += n;
        return java.util.Arrays.copyOf(buffer, filled);
    }

    /**
     * Finds the movie header box ("mvhd") and divides its duration by its time scale; version 1
     * headers carry 64-bit times.
     */
    static long mp4Length(byte[] data) {
        for (int i = 4; i + 32 < data.length; i++) {
            if (data[i] != 'm' || data[i + 1] != 'v' || data[i + 2] != 'h' || data[i + 3] != 'd') continue;
            boolean wide = data[i + 4] == 1;
            int at = i + 8 + (wide ? 16 : 8);
            long scale = number(data, at, 4), duration = number(data, at + 4, wide ? 8 : 4);
            return scale > 0 ? duration * 1000 / scale : -1;
        }
        return -1;
    }

    private static long number(byte[] data, int at, int size) {
        long value = 0;
        for (int i = 0; i < size && at + i < data.length; i++) value = value << 8 | (data[at + i] & 255);
        return value;
    }
}
