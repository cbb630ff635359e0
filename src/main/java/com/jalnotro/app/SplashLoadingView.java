/*
 * Draws a looping splash loader: while the view is attached, a ValueAnimator runs phase from 0 to
 * 1 every 3.2 seconds and each update redraws. Each frame paints a pulsing halo, three concentric
 * rings with one dot orbiting each, the logo in the centre, and a spark circling the outer ring
 * the other way. All sizes come from the view bounds and from dp, which scales by screen density.
 */
package com.jalnotro.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SplashLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private float phase;
    private ValueAnimator animator;
    /**
     * Null if decoding fails, in which case only the halo, rings, dots and spark are drawn.
     */
    private Bitmap logo;

    public SplashLoadingView(Context context) { super(context); init(); }
    public SplashLoadingView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public SplashLoadingView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        try { logo = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo); } catch (Exception ignored) {}
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); start(); }
    /**
     * Stopping before detaching ends invalidate calls on a detached view, and stop clears the
     * animator so the next attach makes a new one.
     */
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    public void start() {
        // A running animator is kept, so repeated start calls do not stack animations.
        if (animator != null && animator.isRunning()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(3200L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    public void stop() {
        if (animator != null) { animator.cancel(); animator = null; }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return;

        float cx = w / 2f;
        float cy = h / 2f;
        // pulse follows one full sine turn per cycle: 0.5, then 1, 0.5, 0 and back to 0.5.
        float pulse = (float) (0.5 + 0.5 * Math.sin(phase * Math.PI * 2));
        // Radius fits the smaller side less a dp(34) margin but never drops below dp(28); at
        // density 2 with 300 by 400 px, min(116, 166) = 116 and max(56, 116) = 116.
        float base = Math.min((w - dp(34f)) / 2f, (h - dp(34f)) / 2f);
        base = Math.max(dp(28f), base);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x142D78D0);
        // The halo breathes between 0.83 and 0.855 of base.
        canvas.drawCircle(cx, cy, base * (0.83f + 0.025f * pulse), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.6f));
        paint.setColor(0x663A82D8);
        canvas.drawCircle(cx, cy, base * 0.94f, paint);
        paint.setStrokeWidth(dp(1.0f));
        paint.setColor(0x443A82D8);
        canvas.drawCircle(cx, cy, base * 0.82f, paint);
        paint.setStrokeWidth(dp(0.8f));
        paint.setColor(0x333A82D8);
        canvas.drawCircle(cx, cy, base * 1.00f, paint);

        // Three dots orbit on the rings, evenly spaced
        float[] radii = new float[]{base * 0.94f, base * 0.82f, base * 1.00f};
        int[] colors = new int[]{0xFFE0AD42, 0xFF2E78C9, 0xFF8AB6E8};
        for (int i = 0; i < 3; i++) {
            double angle = phase * Math.PI * 2 + i * Math.PI * 2 / 3;
            float r = radii[i];
            float x = cx + (float) Math.cos(angle) * r;
            float y = cy + (float) Math.sin(angle) * r;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            // The first dot is larger, and each dot gets a small highlight offset up and to the
            // left.
            canvas.drawCircle(x, y, dp(i == 0 ? 5.2f : 3.8f), paint);
            paint.setColor(0x99FFFFFF);
            canvas.drawCircle(x - dp(1.2f), y - dp(1.2f), dp(1.2f), paint);
        }

        if (logo != null) {
            // The logo is 1.22 base wide, half-width 0.61 base, so it fits inside the 0.82 ring;
            // at base 116 it pulses between about 140 and 141.5 px.
            float logoSize = base * 1.22f * (0.99f + 0.01f * pulse);
            RectF rect = new RectF(cx - logoSize / 2f, cy - logoSize / 2f, cx + logoSize / 2f, cy + logoSize / 2f);
            paint.setStyle(Paint.Style.FILL);
            // The shadow applies only to the bitmap and is cleared right after, so the spark is
            // drawn without it.
            paint.setShadowLayer(dp(9f), 0, dp(3f), 0x26305D91);
            canvas.drawBitmap(logo, null, rect, paint);
            paint.clearShadowLayer();
        }

        // A spark runs the outer ring in the opposite direction
        double spark = -phase * Math.PI * 2;
        float sx = cx + (float) Math.cos(spark) * base;
        float sy = cy + (float) Math.sin(spark) * base;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCCFFFFFF);
        canvas.drawCircle(sx, sy, dp(2.2f), paint);
    }

    /**
     * Converts dp to pixels, so dp(34) is 68 px at density 2.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
