/*
 * Tracks playback progress to time stalls and to grant up to two reconnects. Progress is judged by
 * the decoded-picture count when available and by position otherwise. sample records progress,
 * stalled tests the clock and allowRetry spends the budget. Thirty seconds of continuous progress
 * refills it.
 */
package zenretec.net;

/** Tracks playback progress to detect stalls and limit reconnect retries. */
final class PlaybackRecovery {
  static final long STALL_MS = 20_000L;
  static final long STABLE_MS = 30_000L;

  private long position;
  private long pictures;
  private long progressAt;
  private long stableAt;
  private int retries;

  PlaybackRecovery(long now) { restart(now, 0); }

  /** Starts measuring afresh from the given time and position. */
  void restart(long now, long currentPosition) {
    stableAt = now; progressAt = now; position = currentPosition; pictures = 0;
  }

  /** Resets the retry budget and restarts measuring. */
  void reset(long now, long currentPosition) { retries = 0; restart(now, currentPosition); }

  /** Restarts the progress clocks without touching the retry count. */
  void suspend(long now) { stableAt = now; progressAt = now; }

  void sample(long now, long currentPosition, long decodedPictureCount) {
    // Once any picture has been decoded, the count alone decides progress. With a count of 0, a
    // position change such as 100 to 200 counts instead.
    boolean progressed = decodedPictureCount > 0
        ? decodedPictureCount != pictures
        : currentPosition != position;
    if (progressed) {
      // A gap of more than two seconds since the last progress restarts the stable period.
      if (now - progressAt > 2_000) stableAt = now;
      progressAt = now;
      // With one-second samples from stableAt 0, retries clear at 30000. A three-second gap at
      // 15000 moves stableAt there, so the reset waits until 45000.
      if (now - stableAt >= STABLE_MS) retries = 0;
    }
    position = currentPosition;
    pictures = decodedPictureCount;
  }

  boolean stalled(long now, boolean stopped, boolean ready) {
    // A player that is not stopped restarts both clocks, so stall time accumulates only while it
    // stays stopped.
    if (!stopped) { suspend(now); return false; }
    // Only a ready player without progress for STALL_MS counts as stalled.
    return ready && now - progressAt >= STALL_MS;
  }

  /** Permits at most two reconnects until the retry count is reset. */
  boolean allowRetry(long now, long currentPosition) {
    if (retries >= 2) return false;
    retries++;
    // Each granted retry restarts the clocks, so a reconnect gets a full STALL_MS before it can be
    // judged stalled again.
    restart(now, currentPosition);
    return true;
  }

  int retries() { return retries; }
}
