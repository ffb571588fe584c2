/*
 * Renders a white outline icon for a settings entry by choosing a shape from the kind text and
 * drawing it in 32-unit coordinates scaled to the drawable's bounds. Stroke style is set once on
 * the shared paint. Alpha and color filters also change that paint, so they apply to every later
 * draw. Unrecognised kinds fall through to a ring with eight short spokes.
 */
package zenretec.net;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// Draws the settings sidebar icons as simple stroked paths on a 32x32 grid.
final class SettingsIcon extends Drawable {
    /**
     * Compared with equals against fixed labels, so it must not be null and must match exactly,
     * including case and the ampersand.
     */
    final String kind;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SettingsIcon(String kind) {
        this.kind = kind;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units and scales with the bounds; for example, 1.7 becomes 3.4 pixels
        // at 64-pixel bounds.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The translate and scale below are undone by restoreToCount, which leaves the caller's
        // canvas matrix as it was.
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Example: bounds of 64 by 48 give factors 2 and 1.5, so shapes stretch when the bounds
        // are not square.
        canvas.scale(bounds.width() / 32f, bounds.height() / 32f);
        if (kind.equals("Account")) {
            canvas.drawCircle(16, 10, 6, paint);
            // Draws only the upper half of an oval spanning y 17 to 34, so the shoulders end at
            // about y 25.5, inside the grid.
            canvas.drawArc(5, 17, 27, 34, 180, 180, false, paint);
        } else if (kind.equals("Player")) {
            Path play = new Path();
            play.moveTo(11, 5);
            play.lineTo(27, 16);
            play.lineTo(11, 27);
            play.close();
            canvas.drawPath(play, paint);
        } else if (kind.equals("Video Size")) {
            canvas.drawRect(3, 6, 29, 26, paint);
            line(canvas, 7, 10, 12, 10); line(canvas, 7, 10, 7, 15);
            line(canvas, 25, 22, 20, 22); line(canvas, 25, 22, 25, 17);
        } else if (kind.equals("Parental Control")) {
            canvas.drawRoundRect(6, 14, 26, 29, 2, 2, paint);
            canvas.drawArc(10, 3, 22, 24, 180, 180, false, paint);
            canvas.drawCircle(16, 21, 2, paint); line(canvas, 16, 23, 16, 25);
        } else if (kind.equals("Language")) {
            canvas.drawCircle(16, 16, 12, paint);
            canvas.drawOval(10, 4, 22, 28, paint);
            line(canvas, 4, 16, 28, 16);
        } else if (kind.equals("Remote Control")) {
            canvas.drawRoundRect(10, 4, 22, 29, 3, 3, paint);
            canvas.drawCircle(16, 12, 3, paint);
            for (int y : new int[]{20, 24}) {
                canvas.drawCircle(13, y, 1, paint);
                canvas.drawCircle(19, y, 1, paint);
            }
        } else if (kind.equals("Stream Type")) {
            for (int y : new int[]{8, 16, 24}) {
                // Each curve's control points sit 8 units above and below its baseline, which
                // gives three stacked waves.
                Path p = new Path(); p.moveTo(3, y); p.cubicTo(10, y - 8, 21, y + 8, 29, y); canvas.drawPath(p, paint);
            }
        } else if (kind.equals("Sign Out")) {
            canvas.drawRect(4, 4, 21, 28, paint);
            line(canvas, 12, 16, 29, 16); line(canvas, 23, 10, 29, 16); line(canvas, 23, 22, 29, 16);
        } else if (kind.equals("App Update") || kind.equals("Backup & Restore")) {
            canvas.drawRoundRect(4, 3, 28, 29, 3, 3, paint);
            line(canvas, 16, 7, 16, 24); line(canvas, 10, 18, 16, 24); line(canvas, 22, 18, 16, 24);
        } else if (kind.equals("Update Contents")) {
            canvas.drawArc(5, 5, 27, 27, 35, 285, false, paint);
            line(canvas, 27, 4, 27, 12); line(canvas, 20, 12, 27, 12);
        } else if (kind.equals("Support")) {
            canvas.drawArc(5, 4, 27, 28, 180, 180, false, paint);
            canvas.drawRect(4, 15, 9, 25, paint); canvas.drawRect(23, 15, 28, 25, paint);
            line(canvas, 25, 25, 25, 29); line(canvas, 18, 29, 25, 29);
        } else if (kind.equals("App")) {
            canvas.drawCircle(16, 16, 12, paint); canvas.drawCircle(16, 9, 1, paint); line(canvas, 16, 14, 16, 23);
        } else {
            canvas.drawCircle(16, 16, 6, paint);
            // Spokes run from radius 9 to 13 at 45 degree steps, leaving a gap outside the
            // radius-6 ring.
            for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; line(canvas, 16 + (float) Math.cos(a) * 9, 16 + (float) Math.sin(a) * 9, 16 + (float) Math.cos(a) * 13, 16 + (float) Math.sin(a) * 13); }
        }
        canvas.restoreToCount(save);
    }

    void line(Canvas canvas, float x1, float y1, float x2, float y2) { canvas.drawLine(x1, y1, x2, y2, paint); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Reported as translucent because the strokes leave most of the bounds uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
