/*
 * Decides whether playback stopped before the end. With duration 60000 and position 56000, 4000 ms
 * remain, so it counts as finished.
 */
package zenretec.net;

final class PlaybackEnd {
  static final long END_TOLERANCE_MS = 5000L;

  static boolean interrupted(long position, long duration) {
    // Without a duration or position playback counts as interrupted; otherwise it
    // ended early when more than the tolerance remained.
    return duration <= 0 || position < 0 || duration - position > END_TOLERANCE_MS;
  }
}
