/*
 * Stand-in for LibVLC, the native VLC engine, whose Android libraries cannot load on this JVM. It
 * holds only what the app's VlcBridge calls; MediaPlayer and Media in this package do the playback
 * bookkeeping without decoding any picture or sound.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    /**
     * The options tune native caching and statistics, which this stand-in does not have.
     */
    public LibVLC(Context context, List<String> options) { }

    public void release() { }
}
