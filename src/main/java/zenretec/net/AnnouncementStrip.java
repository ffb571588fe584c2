/*
 * Draws a bordered strip with an icon, followed by a Ticker view that scrolls the message from
 * right to left. Ticker starts its animation when attached, resized, or when its window becomes
 * visible, and stops it on detach or when hidden, so no animator runs while the view is offscreen.
 * start() always cancels any earlier animator first, then checks that the view is attached,
 * visible and laid out. onDraw reads only offset, which the animator updates on each frame.
 */
package zenretec.net;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

// Scrolling ticker for announcements; the ticker is a live region and not focusable.
final class AnnouncementStrip extends LinearLayout {
    AnnouncementStrip(Context context, String announcement) {
        super(context);
        setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
        // This is a whole-pixel dp with a minimum of 1, so the border never vanishes; for example,
        // density 1.5 rounds to 2.
        final int dp=Math.max(1,Math.round(getResources().getDisplayMetrics().density));
        setPadding(10*dp,0,10*dp,0);
        GradientDrawable frame=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF182955,0xFF102047});
        frame.setCornerRadius(8*dp); frame.setStroke(dp,0xFFD0AE58);
        setBackground(frame);
        ImageView icon=new ImageView(context);
        icon.setImageDrawable(new NavIcon("Announcement"));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is hidden from accessibility because the ticker's description already carries
        // the announcement.
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(icon,new LayoutParams(24*dp,24*dp){{rightMargin=10*dp;}});
        addView(new Ticker(context, announcement), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private static final class Ticker extends View {
        final String message;
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ValueAnimator animator; float offset; boolean attached;

        Ticker(Context context,String text){
            // Newlines become spaces because drawText draws a single line; the content description
            // keeps the original text.
            super(context); message=text.replace('\n',' ');
            // scaledDensity makes the text follow the user's font size setting.
            paint.setTextSize(18f * getResources().getDisplayMetrics().scaledDensity);
            paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
            paint.setColor(0xFFFFDF7E);
            setContentDescription("Pengumuman: "+text); setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            setFocusable(false);
        }

        void start(){
            stop(); offset=0;
            // When the view is not ready, it returns with offset 0; a later attach, size or
            // visibility callback posts start again.
            if(!attached||getWindowVisibility()!=View.VISIBLE||getWidth()<=0)return;
            // On API 26+ with system animations turned off, the text is drawn still at offset 0
            // instead of scrolling.
            if(Build.VERSION.SDK_INT>=26&&!ValueAnimator.areAnimatorsEnabled()){
                invalidate(); return;
            }
            float textWidth=paint.measureText(message);
            // The travel distance is width plus text width, at 55dp per second, with a minimum of
            // 8 seconds. Example: width 1000px, text 1200px and density 2 give 2200/110 = 20
            // seconds.
            long duration=Math.max(8_000L,
                    (long)((getWidth()+textWidth)/(55f
                    *getResources().getDisplayMetrics().density)*1_000f));
            // The text runs from just past the right edge until it is fully off the left edge,
            // then repeats.
            animator=ValueAnimator.ofFloat(getWidth(),-textWidth);
            animator.setDuration(duration); animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(value->{
                offset=(Float)value.getAnimatedValue(); invalidate();
            });
            animator.start();
        }
        void stop(){ if(animator!=null){ animator.cancel(); animator.removeAllUpdateListeners(); animator=null; } }

        /**
         * Posting defers start until after layout, so getWidth is no longer zero.
         */
        @Override protected void onAttachedToWindow(){super.onAttachedToWindow();attached=true;post(this::start);}
        @Override protected void onDetachedFromWindow(){attached=false;stop();super.onDetachedFromWindow();}
        @Override protected void onSizeChanged(int w,int h,int ow,int oh){super.onSizeChanged(w,h,ow,oh);if(attached)post(this::start);}
        @Override protected void onWindowVisibilityChanged(int visibility){
            super.onWindowVisibilityChanged(visibility);
            if(visibility==VISIBLE&&attached)post(this::start);
            else stop();
        }
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            Paint.FontMetrics metrics=paint.getFontMetrics();
            // The clip keeps the moving text inside this view, away from the icon.
            canvas.save();canvas.clipRect(0,0,getWidth(),getHeight());
            // The metrics top value is negative, so this baseline centres the glyphs vertically.
            // Example: height 40, top -20 and bottom 5 give (40-5+20)/2 = 27.5.
            canvas.drawText(message,offset,(getHeight()-metrics.bottom-metrics.top)/2f,paint);
            canvas.restore();
        }
    }
}
