/*
 * Turns a load failure into a short reason code, a log line and a user-facing message. root strips
 * ExecutionException and InvocationTargetException wrappers, and code classifies the innermost
 * cause. Both log and message go through code, so a new reason added there changes both.
 */
package zenretec.net;

import android.util.Log;
import android.util.MalformedJsonException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

final class LoadDiagnostics {
  static Throwable root(Throwable e) {
    while ((e instanceof ExecutionException || e instanceof InvocationTargetException) && e.getCause() != null) e = e.getCause();
    return e;
  }

  static String code(Throwable error) {
    Throwable e = root(error);
    if (LargeMovieApi.oversized(e)) return "RESPONSE_TOO_LARGE";
    // Order matters: SocketTimeoutException is an InterruptedIOException, so testing cancellation
    // first would report timeouts as REQUEST_CANCELLED. Both come before the general IOException
    // check at the end.
    if (e instanceof SocketTimeoutException) return "SERVER_TIMEOUT";
    if (e instanceof CancellationException || e instanceof InterruptedException || e instanceof InterruptedIOException) return "REQUEST_CANCELLED";
    if (e instanceof LargeMovieApi.HttpFailure) return "HTTP_" + ((LargeMovieApi.HttpFailure) e).status;
    if (e instanceof JSONException || e instanceof MalformedJsonException || e instanceof NumberFormatException) return "INVALID_SERVER_RESPONSE";
    if (e instanceof LargeMovieApi.CatalogueTooLarge) return "CATALOGUE_TOO_LARGE";
    if (e instanceof IOException) return "CONNECTION_FAILED";
    return "LOAD_FAILED";
  }

  static void log(String action, Throwable error) {
    // A null action, or one that is not 1 to 40 lowercase letters or underscores, is logged as
    // "content", so free text never reaches the log.
    String safe = action == null || !action.matches("[a-z_]{1,40}") ? "content" : action;
    Log.w("MYIPTVMART", "load_failed action=" + safe + " reason=" + code(error));
  }

  static String message(Throwable error) {
    String code = code(error);
    if (code.equals("SERVER_TIMEOUT")) return "The server took too long to respond. Choose a category or retry.";
    if (code.equals("RESPONSE_TOO_LARGE") || code.equals("CATALOGUE_TOO_LARGE")) return "This catalogue is too large. Choose a smaller category.";
    if (code.equals("INVALID_SERVER_RESPONSE")) return "The server returned an unreadable response. Please retry.";
    // substring(5) drops the "HTTP_" prefix, so "HTTP_503" becomes "Server error (503)".
    // Cancellations and connection failures fall through to the generic message.
    if (code.startsWith("HTTP_")) return "Server error (" + code.substring(5) + "). Please retry.";
    return "Unable to load content. Check the connection or choose a category.";
  }
}
