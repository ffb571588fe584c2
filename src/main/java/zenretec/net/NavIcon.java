/*
 * Draws stroked outline icons for navigation labels as a Drawable. draw maps a 24 by 24 unit grid
 * onto the bounds and picks shapes by the exact label text. It renders them with one shared
 * round-capped pen through the line, rect, path and spokes helpers. Any other label gets a circle
 * with eight spokes.
 */
package zenretec.net;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class NavIcon extends Drawable {
  /**
   * The single Paint used for every stroke; setAlpha and setColorFilter change it for all later
   * draws.
   */
  private final String label; private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
  NavIcon(String label) { this.label = label; pen.setColor(0xffffffff); pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(1.8f); pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND); }

  @Override public void draw(Canvas canvas) {
    // The save count is restored at the end, so the translation and scale don't leak into the
    // caller's canvas.
    Rect bounds = getBounds(); int save = canvas.save(); canvas.translate(bounds.left, bounds.top);
    // Scaling by width/24 and height/24 lets every coordinate below be written on the 24-unit
    // grid. A 48 by 48 bounds doubles each coordinate, and unequal sides stretch the icon.
    canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
    // A switch on a String compares with equals, so labels must match exactly, including case and
    // spaces. A null label throws NullPointerException.
    switch (label) {
      case "Home": path(canvas, 3,11, 12,3, 21,11, 21,21, 15,21, 15,15, 9,15, 9,21, 3,21, 3,11); break;
      case "Search": canvas.drawCircle(10,10,6.5f,pen); line(canvas,15,15,21,21); break;
      case "My List": line(canvas,12,4,12,20); line(canvas,4,12,20,12); break;
      case "Live TV": rect(canvas,3,7,21,21,2); path(canvas,7,2, 12,7, 17,2); canvas.drawArc(6,10,18,19,-60,120,false,pen); canvas.drawCircle(12,14,1,pen); break;
      case "Movies": canvas.drawRect(3,8,21,21,pen); path(canvas,3,8,2,4,20,2,21,6,3,8); line(canvas,7,4,9,7); line(canvas,13,3,15,6); line(canvas,3,12,21,12); break;
      case "Series": canvas.drawRoundRect(new RectF(2,7,18,22),2,2,pen); path(canvas,6,4,21,4,21,18); path(canvas,8,1,24,1,24,15); path(canvas,8,11,8,18,14,14.5f,8,11); break;
      case "Settings": canvas.drawCircle(12,12,4,pen); canvas.drawCircle(12,12,8,pen); spokes(canvas,8,11); break;
      case "Log out": path(canvas,10,4,4,4,4,20,10,20); line(canvas,9,12,21,12); path(canvas,17,8,21,12,17,16); break;
      case "Account": canvas.drawCircle(12,7,4,pen); canvas.drawArc(4,13,20,26,185,170,false,pen); break;
      case "Subscription": pen.setColor(0x40d8ff|pen.getAlpha()<<24); path(canvas,12,2,21,6,20,14,17,19,12,23,7,19,4,14,3,6,12,2); path(canvas,7,12,11,16,17,9); break;
      case "Renew ID": canvas.drawArc(4,4,20,20,45,285,false,pen); path(canvas,15,3,20,4,19,9); line(canvas,9,12,15,12); break;
      case "Power": pen.setColor(0x40d8ff|pen.getAlpha()<<24); canvas.drawArc(3,3,21,22,-50,280,false,pen); line(canvas,12,1,12,11); break;
      case "Announcement": pen.setColor(0xffdf7e|pen.getAlpha()<<24); path(canvas,3,9,8,9,18,4,18,20,8,15,3,15,3,9); path(canvas,7,15,8,21,11,21,10,16); line(canvas,21,8,23,6); line(canvas,21,16,23,18); break;
      default: canvas.drawCircle(12,12,4,pen); spokes(canvas,7,10); break;
    }
    canvas.restoreToCount(save);
  }
  private void rect(Canvas c,float l,float t,float r,float b,float d){ c.drawRoundRect(new RectF(l,t,r,b),d,d,pen); }
  private void line(Canvas c,float x1,float y1,float x2,float y2){ c.drawLine(x1,y1,x2,y2,pen); }
  /**
   * Takes x,y pairs: the first pair is a moveTo and each later pair a lineTo. The result is an
   * open polyline unless the last point repeats the first, as Home does.
   */
  private void path(Canvas c,float... p){ Path path=new Path(); path.moveTo(p[0],p[1]); for(int i=2;i<p.length;i+=2)path.lineTo(p[i],p[i+1]); c.drawPath(path,pen); }
  /**
   * Draws eight radial lines at 45 degree steps around the centre (12,12), from radius r1 to r2.
   * With spokes(canvas,8,11) the first runs from (20,12) to (23,12).
   */
  private void spokes(Canvas c,float r1,float r2){ for(int i=0;i<8;i++){ double a=Math.PI*i/4;line(c,12+(float)Math.cos(a)*r1,12+(float)Math.sin(a)*r1,12+(float)Math.cos(a)*r2,12+(float)Math.sin(a)*r2);} }
  @Override public void setAlpha(int alpha){pen.setAlpha(alpha);invalidateSelf();}
  @Override public void setColorFilter(ColorFilter filter){pen.setColorFilter(filter);invalidateSelf();}
  /**
   * TRANSLUCENT because only the strokes are painted and the rest of the bounds stays transparent.
   */
  @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
