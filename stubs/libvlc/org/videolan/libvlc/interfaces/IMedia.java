/*
 * Stand-in for LibVLC's media interface (see LibVLC in this folder): the statistics and release
 * calls that VlcBridge makes.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    Stats getStats();

    void release();

    class Stats {
        public final int displayedPictures;

        public Stats(int displayedPictures) { this.displayedPictures = displayedPictures; }
    }
}
