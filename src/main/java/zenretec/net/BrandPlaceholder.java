/*
 * Stands in for a poster or banner image that has no artwork, or whose download has not finished:
 * one solid rounded panel in the app's card blue filling the bounds.
 */
package zenretec.net;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class BrandPlaceholder extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    BrandPlaceholder(Context context) {
        paint.setColor(0xff1C306C);
        radius = 6 * context.getResources().getDisplayMetrics().density;
    }

    @Override public void draw(Canvas canvas) { canvas.drawRoundRect(new RectF(getBounds()), radius, radius, paint); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
