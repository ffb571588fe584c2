/*
 * press() returns true on the third call inside the window and then resets; a stale or backwards
 * timestamp starts a fresh count.
 */
package zenretec.net;

/** Counts presses; three within two seconds of the first form a burst. */
final class BackBurst {
    private static final long WINDOW_MILLIS = 2_000L;
    private int count;
    private long first = -1L;

    boolean press(long now) {
        if (first < 0 || now < first || now - first > WINDOW_MILLIS) {
            first = now;
            count = 0;
        }
        if (++count < 3) return false;
        reset();
        return true;
    }

    void reset() {
        first = -1L;
        count = 0;
    }
}
