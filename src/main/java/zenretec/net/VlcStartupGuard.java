/*
 * Watches a 12-second startup window: action returns 0 while waiting or once video has rendered, 1
 * on the first timeout (starting a second window in compatibility mode), and 2 only once after
 * that.
 */
package zenretec.net;

final class VlcStartupGuard {
    private long deadline;
    private boolean compatibility;
    private boolean videoRendered;

    void begin(long now, boolean isCompatibilityAttempt) {
        deadline = now + 12_000L;
        compatibility = isCompatibilityAttempt;
        videoRendered = false;
    }

    void rendered() {
        videoRendered = true;
    }

    int action(long now) {
        if (videoRendered || now < deadline) return 0;
        if (compatibility) {
            deadline = Long.MAX_VALUE;
            return 2;
        }
        compatibility = true;
        deadline = now + 12_000L;
        return 1;
    }
}
