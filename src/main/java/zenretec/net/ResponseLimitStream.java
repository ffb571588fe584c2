/*
 * Counts every byte delivered through read, skipped bytes included, and throws TooLarge once the
 * count passes the limit; marks are refused.
 */
package zenretec.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Fails with TooLarge once more than the limit of bytes has been read. */
final class ResponseLimitStream extends FilterInputStream {
    static final class TooLarge extends IOException {
        TooLarge() { super("RESPONSE_TOO_LARGE"); }
    }

    private final long limit;
    private long count;

    ResponseLimitStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
    }

    @Override public int read() throws IOException {
        int value = in.read();
        // End of stream is not counted, so exactly limit bytes followed by the end never fails.
        if (value >= 0 && ++count > limit) throw new TooLarge();
        return value;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        // Read at most one byte past the limit so an oversized body is detected
        // instead of being silently cut off at the limit.
        int maximum = (int) Math.min(length, Math.max(1L, limit - count + 1L));
        // With limit 10, count 8 and a 100-byte request, only 3 bytes are asked for; if all 3
        // arrive the count reaches 11 and TooLarge is thrown.
        int value = in.read(buffer, offset, maximum);
        if (value > 0 && (count += value) > limit) throw new TooLarge();
        return value;
    }

    @Override public long skip(long length) throws IOException {
        long done = 0;
        byte[] scratch = new byte[4096];
        while (done < length) {
            // Skipping goes through read, so skipped bytes count against the limit too.
            int value = read(scratch, 0, (int) Math.min(scratch.length, length - done));
            if (value < 0) break;
            done += value;
        }
        return done;
    }

    // Marking is not supported, so reset always fails.
    @Override public synchronized void reset() throws IOException {
        throw new IOException("RESET_UNSUPPORTED");
    }

    @Override public boolean markSupported() { return false; }
}
