/*
 * Loads a movie category page by page into a MovieFeedStore. One stream stays open across calls,
 * and the offset to resume from is remembered. load is synchronized so pages append in order.
 * Cancellation, an error or the final page closes the stream, and the next load reopens it at
 * offset.
 */
package zenretec.net;

import android.content.Context;

final class MovieFeed {
  final String category;
  final String term;
  final MovieFeedStore store;
  final Portal owner;
  volatile LargeMovieApi.MovieStream stream;
  int offset;
  int position;
  volatile boolean loading;
  volatile boolean done;

  MovieFeed(Context c, Portal owner, String category, String term) {
    this.owner = owner;
    this.category = category;
    this.term = term;
    store = new MovieFeedStore(c);
  }

  synchronized void load(Cancel cancel) throws Exception {
    if (done || cancel.cancelled()) return;
    LargeMovieApi.MovieStream current = stream;
    try {
      // A new stream starts at the saved offset, so after a close the next page continues where
      // the last one ended.
      if (current == null) stream = current = new LargeMovieApi.MovieStream(owner, category, offset, term);
      LargeMovieApi.MoviePage page = current.next(24);
      // A page that arrives after cancellation is dropped without advancing offset.
      if (cancel.cancelled()) {
        closeStream();
        return;
      }
      store.append(page.items);
      offset = page.next;
      done = !page.more;
      if (done) closeStream();
    } catch (Exception e) {
      closeStream();
      throw e;
    }
  }

  void closeStream() {
    LargeMovieApi.MovieStream current = stream;
    stream = null;
    if (current != null) current.close();
  }

  interface Cancel { boolean cancelled(); }
}
