/*
 * Returns width and height as a two-element array: either the full view, or the largest size with
 * the video's display aspect that fits inside it.
 */
package zenretec.net;

// Computes the on-screen video size for stretched or aspect-fitted display.
final class VideoFit {
    static int[] dimensions(int width, int height, int videoWidth, int videoHeight,
                            float pixelRatio, boolean fill) {
        return fill ? new int[]{Math.max(0, width), Math.max(0, height)}
                : inside(width, height, videoWidth, videoHeight, pixelRatio);
    }

    static int[] inside(int width, int height, int videoWidth, int videoHeight, float pixelRatio) {
        // Any non-positive size skips fitting and returns the view size clamped at zero.
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return new int[]{Math.max(0, width), Math.max(0, height)};
        }

        // Non-finite or non-positive pixel ratios count as 1; the aspect is then width times ratio
        // over height.
        double ratio = ((double) videoWidth * (Float.isFinite(pixelRatio) && pixelRatio > 0
                ? pixelRatio : 1f)) / videoHeight;
        double viewRatio = (double) width / height;
        // Example: a 1920 by 1080 view with 640 by 480 video gives 1.333 under 1.778, so the
        // result is 1440 by 1080.
        if (ratio >= viewRatio) {
            return new int[]{width, Math.max(1, Math.min(height, (int) Math.round(width / ratio)))};
        }
        return new int[]{Math.max(1, Math.min(width, (int) Math.round(height * ratio))), height};
    }
}
