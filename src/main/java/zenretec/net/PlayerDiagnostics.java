/*
 * Writes player events and errors to the log as fixed key=value lines. Every free-text value
 * passes through safe, so only short identifiers appear.
 */
package zenretec.net;

import android.util.Log;

import androidx.media3.common.PlaybackException;

final class PlayerDiagnostics {
  static void event(String engine, String name) {
    Log.i("MYIPTVMART-PLAYER", "engine=" + safe(engine) + " event=" + safe(name));
  }

  static void error(String engine, String stage, Throwable throwable) {
    Throwable cause = throwable; int depth = 0;
    while (cause != null && cause.getCause() != null && depth++ < 8) cause = cause.getCause();
    String type = cause == null ? "Unknown" : cause.getClass().getSimpleName();
    // The code is read from the outer throwable only; any other type logs 0.
    int code = throwable instanceof PlaybackException ? ((PlaybackException) throwable).errorCode : 0;
    Log.e("MYIPTVMART-PLAYER", "engine=" + safe(engine) + " event=" + safe(stage)
        + " code=" + code + " cause=" + safe(type));
  }

  /** Lets only short identifiers through to the log. */
  private static String safe(String value) {
    return value != null && value.matches("[A-Za-z0-9_]{1,64}") ? value : "unknown";
  }
}
