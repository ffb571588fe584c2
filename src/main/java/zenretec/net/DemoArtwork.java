/*
 * Draws the artwork of the built-in demo catalogue, whose image addresses use the demo:// scheme:
 * one solid panel filling the bounds, in a blue worked out from the address, so each demo poster
 * and logo keeps its own colour.
 */
package zenretec.net;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class DemoArtwork extends Drawable {
    private final Paint paint = new Paint();

    DemoArtwork(String url) {
        // Red and green stay low and blue high, so every address gives a blue of its own.
        int hash = url.hashCode();
        paint.setColor(0xff000000 | (20 + Math.floorMod(hash, 60)) << 16
                | (40 + Math.floorMod(hash >> 6, 110)) << 8 | (150 + Math.floorMod(hash >> 13, 106)));
    }

    @Override public void draw(Canvas canvas) { canvas.drawRect(getBounds(), paint); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
