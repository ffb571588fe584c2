/*
 * Watches active playback against two deadlines: startupMs until the first rendered frame, then
 * STALL_MS without a change in picture count. expired is polled with the current state, and
 * renderedFrame switches from the first deadline to the second.
 */
package zenretec.net;

/** Decides when playback has failed to start or has stopped making progress. */
final class PlaybackWatchdog {
  static final long STARTUP_MS = 10_000L;
  static final long STALL_MS = 20_000L;

  private final long startupMs;
  private boolean frame;
  private long pictures;
  private long started;
  private long progressAt;

  PlaybackWatchdog(long now, long pictureCount) { this(now, pictureCount, STARTUP_MS); }

  PlaybackWatchdog(long now, long pictureCount, long startupMs) {
    progressAt = now; started = now; pictures = pictureCount; this.startupMs = startupMs;
  }

  /** Records that a frame has been rendered. */
  void renderedFrame() { frame = true; }

  boolean expired(long now, long pictureCount, boolean transport, boolean remote, boolean suspended) {
    if (!transport || suspended) {
      // Outside active playback the clocks restart.
      progressAt = now; started = now; pictures = pictureCount;
      return false;
    }
    // Before renderedFrame the picture count is ignored, so decoding without rendering still
    // expires after startupMs, which is 10 s by default.
    if (!frame) return now - started >= startupMs;
    // Any change in the count, up or down, counts as progress and restarts the stall clock.
    if (pictureCount != pictures) { pictures = pictureCount; progressAt = now; }
    return now - progressAt >= STALL_MS;
  }

  /** Restarts the clocks; the rendered-frame flag is kept. */
  void suspend(long now, long pictureCount) { progressAt = now; started = now; pictures = pictureCount; }
}
