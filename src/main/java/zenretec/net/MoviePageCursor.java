/*
 * Tracks one page scan. Items before offset are skipped, and accepted items count toward a limit
 * clamped to 1..48. next reports how many items were scanned in total, as the source offset for
 * the following page.
 */
package zenretec.net;

/** Counts scanned and accepted items for one page of the movie feed. */
final class MoviePageCursor {
  private final int offset;
  private final int limit;
  private int scanned;
  private int accepted;

  MoviePageCursor(int offset, int limit) {
    this.offset = Math.max(0, offset);
    // A page holds between 1 and 48 items.
    this.limit = Math.max(1, Math.min(48, limit));
  }

  /** Returns true while the scanned item lies before the requested offset. */
  boolean skip() {
    // Every call is counted, skipped or not, so next() includes skipped items. With offset 2, the
    // first two calls return true.
    return scanned++ < offset;
  }

  /** Records an accepted output item. */
  void accept() { accepted++; }

  /** True once the page has reached its limit. */
  boolean full() { return accepted >= limit; }

  /** Next source offset to persist for the following page. */
  int next() { return scanned; }
}
