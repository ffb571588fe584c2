/*
 * Stand-in for LibVLC, the native VLC engine, whose Android libraries cannot load on this JVM. It
 * holds only what the app's VlcBridge calls. The engine object keeps its options; MediaPlayer and
 * Media in this package do the playback bookkeeping without decoding any picture or sound.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;
    boolean released;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() { released = true; }
}
