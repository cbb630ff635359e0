/*
 * Draws a looping open-book animation: while the view is attached, a ValueAnimator sweeps phase
 * from 0 to 1 every 5.2 seconds and each update redraws the view. onDraw sizes a book from the
 * view bounds and paints a shadow. It then draws the pages, a cover that swings open about the
 * spine during the first 23% of the cycle, and up to three page turns between 23% and 88%. All
 * drawing shares one Paint, so each helper resets any shader, style or colour it changes before
 * the next helper runs.
 */
package com.jalnotro.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class BookAnimationView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Camera camera = new Camera();
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();
    /**
     * Position in the current cycle, 0 to 1, written by the animator listener and read by every
     * draw helper.
     */
    private float phase;
    private ValueAnimator animator;
    /**
     * Stays null when decoding fails, and drawCover then skips the picture.
     */
    private Bitmap emblem;

    public BookAnimationView(Context context) { super(context); init(); }
    public BookAnimationView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public BookAnimationView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        try {
            // decodeResource returns null for undecodable data, and the catch swallows thrown
            // errors, so either way emblem stays null and nothing else changes.
            emblem = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before the super call stops updates from calling invalidate on a detached
        // view, and clearing the animator lets a later attach build a fresh one.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public void startAnimation() {
        // Repeated attach or start calls leave a running animator alone instead of stacking a
        // second animator and listener.
        if (animator != null && animator.isRunning()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(5200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Before layout the size is zero, so drawing is skipped until the view has real bounds.
        if (w <= 0f || h <= 0f) return;

        // The book takes 78% of the width unless the height limits it: for 300 by 400 px, size =
        // min(234, 608) = 234 and bookHeight = 154.44, centred at 53% of the height.
        float size = Math.min(w * 0.78f, h * 1.52f);
        float bookHeight = size * 0.66f;
        float cx = w / 2f;
        float cy = h * 0.53f;
        float left = cx - size / 2f;
        float right = cx + size / 2f;
        float top = cy - bookHeight / 2f;
        float bottom = cy + bookHeight / 2f;

        // The shadow oval fades out over the 23% of bookHeight below the book, and the shader is
        // cleared afterwards so later fills use the paint colour.
        paint.setShader(new LinearGradient(cx, bottom, cx, bottom + bookHeight * 0.23f,
                0x330B2850, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawOval(left + size * 0.08f, bottom - 2f, right - size * 0.08f, bottom + bookHeight * 0.22f, paint);
        paint.setShader(null);

        // The cover opens during the first 23% of each cycle
        float open = smooth(Math.min(1f, phase / 0.23f));
        // Order sets the stacking: pages lie underneath, the cover is painted over them, and a
        // turning page goes on top.
        drawPages(canvas, left, right, top, bottom, open);
        drawCover(canvas, left, right, top, bottom, open);
        drawPageTurns(canvas, left, right, top, bottom, open);
    }

    /**
     * Stacks two rounded rectangles as the page block, adds a gutter strip at the spine, and rules
     * four lines per side at 37%, 49%, 61% and 73% of the book height for i = 1 to 4.
     */
    private void drawPages(Canvas canvas, float left, float right, float top, float bottom, float open) {
        float cx = (left + right) / 2f;
        paint.setColor(0xFFB8C6D8);
        canvas.drawRoundRect(left + 2f, top + 5f, right - 2f, bottom + 7f, 9f, 9f, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(left + 3f, top + 1f, right - 3f, bottom + 3f, 8f, 8f, paint);

        paint.setColor(0xFFE9EFF8);
        canvas.drawRect(cx - 2f, top + 3f, cx + 2f, bottom + 2f, paint);
        paint.setColor(0xFFDCE5F1);
        paint.setStrokeWidth(1.1f);
        for (int i = 1; i <= 4; i++) {
            float y = top + bookHeight(top, bottom) * (0.25f + i * 0.12f);
            canvas.drawLine(left + 18f, y, cx - 13f, y, paint);
            canvas.drawLine(cx + 13f, y, right - 18f, y, paint);
        }
    }

    private void drawCover(Canvas canvas, float left, float right, float top, float bottom, float open) {
        float cx = (left + right) / 2f;

        // Once the cover is almost fully turned it is no longer drawn at all.
        if (open < 0.995f) {
            canvas.save();
            // Camera keeps its own transform state, and save and restore stop the rotation from
            // piling up across frames.
            camera.save();
            // At open = 0.5 the cover is turned 89 degrees about the vertical axis, nearly
            // edge-on; at 1 it would reach 178 degrees, flipped over the right half.
            camera.rotateY(-178f * open);
            camera.getMatrix(matrix);
            camera.restore();
            // Camera rotates about the origin, so the spine's midpoint is moved to the origin
            // before the rotation and back after it, which makes the spine the hinge.
            matrix.preTranslate(-cx, -(top + bottom) / 2f);
            matrix.postTranslate(cx, (top + bottom) / 2f);
            canvas.concat(matrix);
            // The closed cover spans only the left half, from left to the spine at cx.
            rect.set(left, top, cx, bottom);
            paint.setShader(new LinearGradient(left, top, cx, bottom, 0xFF7A001D, 0xFF350014, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, 7f, 7f, paint);
            paint.setShader(null);
            if (emblem != null) {
                RectF mark = new RectF(left + 8f, top + 7f, cx - 8f, bottom - 7f);
                canvas.drawBitmap(emblem, null, mark, paint);
            }
            paint.setColor(0x99F6D36B);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            canvas.drawRoundRect(left + 4f, top + 4f, cx - 4f, bottom - 4f, 5f, 5f, paint);
            // Style goes back to FILL because the spine and the later helpers fill with the same
            // paint.
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        // The spine and the base line are drawn on every frame, whether the cover is shown or not.
        paint.setColor(0xFF7A001D);
        canvas.drawRoundRect(cx - 4f, top - 2f, cx + 4f, bottom + 5f, 4f, 4f, paint);
        paint.setColor(0xFFD8B45B);
        paint.setStrokeWidth(1.4f);
        canvas.drawLine(left + 5f, bottom + 4f, right - 5f, bottom + 4f, paint);
    }

    private void drawPageTurns(Canvas canvas, float left, float right, float top, float bottom, float open) {
        if (phase < 0.23f || phase > 0.88f) return;
        // Three page turns share the window between 23% and 88% of the cycle
        float turnPhase = (phase - 0.23f) / 0.65f;
        // turnPhase runs 0 to 1 and is cut into thirds: at phase 0.5, turnPhase is about 0.415,
        // turn = 1 and local is about 0.246, so the tip sits a quarter of the way from the spine
        // to the right edge.
        float local = (turnPhase % (1f / 3f)) / (1f / 3f);
        int turn = (int) (turnPhase / (1f / 3f));
        // At phase 0.88 exactly, turnPhase reaches 1 and turn becomes 3, so no page is drawn.
        if (turn >= 3) return;
        float cx = (left + right) / 2f;
        float tip = cx + (right - cx) * local;
        // The leaf is a closed curve from the top of the spine over to the tip, then back under
        // the page to the spine.
        Path path = new Path();
        path.moveTo(cx, top + 3f);
        path.quadTo(tip, top - 10f, tip, bottom - 3f);
        path.quadTo(cx, bottom + 8f, cx, top + 3f);
        path.close();
        paint.setShader(new LinearGradient(cx, top, tip, bottom, 0xFFFDFEFF, 0xFFD6E1EF, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setColor(0x44708AA8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private float bookHeight(float top, float bottom) { return bottom - top; }
    /**
     * Smoothstep curve: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at both ends.
     */
    private float smooth(float t) { return t * t * (3f - 2f * t); }
}
