/*
 * Pure helpers for resume prompts and for ratings normalised to ten points.
 */
package zenretec.net;

final class WatchRules {
    static boolean unfinished(long position, long duration) {
        // With duration 100000, positions from 5000 up to 94999 count as unfinished; an unknown
        // duration needs only 5 seconds watched.
        return position >= 5_000 && (duration <= 0 || position < duration - duration / 20);
    }

    static double rating(String movie, String series) {
        try {
            double score = Double.parseDouble(movie);
            if (Double.isFinite(score) && score > 0 && score <= 10) return score;
        } catch (Exception ignored) {}
        // Fallback value is on a five-point scale.
        try {
            double stars = Double.parseDouble(series);
            if (Double.isFinite(stars) && stars > 0 && stars <= 5) return stars * 2;
        } catch (Exception ignored) {}
        return 0;
    }
}
