/*
 * Draws a full-width toggle button entirely on a canvas, with its title, active state and working
 * state fixed at construction. onSizeChanged builds the gradients and the ellipsized label for the
 * current size. onDraw uses them to paint a rounded background, a border, a status icon, the label
 * and a trailing glyph. While working with system animators enabled, the spinner and border
 * rotation follow uptime, and the view keeps scheduling redraws every 42 ms; otherwise both are
 * drawn at fixed angles. It reports itself to accessibility as a Button and shrinks slightly while
 * pressed.
 */
package com.evlebex.nativeandroid.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Guard toggle button; shows a rotating border and spinner while working. */
public final class GuardConnectionButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix transform = new Matrix();
    private final Path path = new Path();
    private final Paint.FontMetrics metrics = new Paint.FontMetrics();
    /**
     * Screen density, used by dp() and to scale the trailing glyph, which is drawn in dp-unit
     * coordinates.
     */
    private final float density;

    /**
     * The state fields are final with no setters, so showing a different state needs a new
     * instance.
     */
    private final boolean active;
    private final boolean working;
    private final String title;
    /**
     * Empty until onSizeChanged first runs, so nothing is drawn as text before layout.
     */
    private String label = "";
    private LinearGradient fill;
    private SweepGradient border;

    public GuardConnectionButton(Context context) {
        // Default title, inactive, not working, and a click that does nothing.
        this(context, "开启守护", false, false, () -> {});
    }

    public GuardConnectionButton(Context context, String title, boolean active, boolean working,
                                  Runnable action) {
        super(context);
        this.title = title;
        this.active = active;
        this.working = working;
        density = getResources().getDisplayMetrics().density;
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17f,
                getResources().getDisplayMetrics()));
        setMinimumHeight(dp(62));
        setContentDescription(title);
        // When active, the state description differs from the content description; otherwise it
        // repeats the title.
        setStateDescription(active ? "守护已开启" : title);
        setFocusable(true);
        setOnClickListener(v -> action.run());
        // -1 is MATCH_PARENT, so the button fills the parent width at a fixed 62dp height.
        setLayoutParams(new LinearLayout.LayoutParams(-1, dp(62)));
    }

    @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }

    @Override public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Pressing shrinks the view to 98%; onDraw also lowers the layer alpha to 217 of 255 while
        // pressed.
        setScaleX(pressed ? 0.98f : 1f);
        setScaleY(pressed ? 0.98f : 1f);
        invalidate();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 220 by 62 dp, but resolveSize lets an exact or smaller limit from the parent
        // win.
        setMeasuredDimension(resolveSize(dp(220), widthMeasureSpec), resolveSize(dp(62), heightMeasureSpec));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The gradients depend on the size, so they are rebuilt here rather than on every draw;
        // the fill is used only when active, and the sweep border only when working.
        fill = new LinearGradient(0, 0, width, height, new int[] {
                Color.rgb(31, 99, 74), Color.rgb(26, 59, 51)}, null, Shader.TileMode.CLAMP);
        border = new SweepGradient(width / 2f, height / 2f, new int[] {
                0x19F2A838, 0xFFF2A838, 0x19F2A838}, null);
        // Matches where onDraw places the text: 20dp, plus 28dp after the spinner or 21dp after
        // the dot. At density 2, a working button 600 px wide has leading 96 px, and 600-96-112
        // leaves 392 px for the label, since 56dp is reserved for the trailing glyph.
        int leading = dp(20) + (working ? dp(28) : active ? dp(21) : 0);
        label = TextUtils.ellipsize(title, text, Math.max(0, width - leading - dp(56)),
                TextUtils.TruncateAt.END).toString();
        // Cached for vertical centering of the label in onDraw.
        text.getFontMetrics(metrics);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight(), center = height / 2f;
        float radius = dp(21);
        boolean animate = ValueAnimator.areAnimatorsEnabled();
        double seconds = working && animate ? SystemClock.uptimeMillis() / 1000.0 : 0;
        // Everything is drawn into one offscreen layer, so the pressed alpha applies once to the
        // composite rather than to each overlapping shape.
        int layer = canvas.saveLayerAlpha(0, 0, width, height, isPressed() ? 217 : 255);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(26, 59, 51));
        paint.setShader(active ? fill : null);
        canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
        paint.setShader(null);
        if (active || working) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(active ? 1.5f : 2f));
            if (active) paint.setColor(0xA057D499);
            else {
                // One turn every 3 s: at 4.5 s, 4.5 % 3 = 1.5, times 120 gives 180 degrees. The
                // angle stays at 30 degrees when animations are off.
                transform.setRotate(animate ? (float) ((seconds % 3) * 120) : 30, width / 2f, center);
                border.setLocalMatrix(transform);
                paint.setShader(border);
            }
            // Insetting by half the stroke width keeps the whole stroke inside the view bounds.
            float inset = paint.getStrokeWidth() / 2f;
            canvas.drawRoundRect(inset, inset, width - inset, height - inset, radius, radius, paint);
            paint.setShader(null);
        }

        float iconX = dp(20), textX = iconX;
        paint.setColor(Color.WHITE); paint.setStrokeCap(Paint.Cap.ROUND);
        if (working) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            float r = dp(7);
            // The spinner is a 260-degree arc in a 14dp circle that turns once per second,
            // starting at -30 degrees when animations are off.
            canvas.drawArc(iconX, center - r, iconX + r * 2, center + r,
                    animate ? (float) ((seconds * 360) % 360) : -30, 260, false, paint);
            textX = iconX + dp(28);
        } else if (active) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFA1F5C4);
            canvas.drawCircle(iconX + dp(4.5f), center, dp(4.5f), paint);
            textX = iconX + dp(21);
        }
        // Offsetting the baseline by -(ascent+descent)/2 centers the glyphs vertically on center.
        canvas.drawText(label, textX, center - (metrics.ascent + metrics.descent) / 2f, text);

        canvas.save(); canvas.translate(width - dp(44), center - dp(12));
        // After scaling, the glyph coordinates are dp units in a 24-unit box that starts 44dp from
        // the right edge and 12dp above center.
        canvas.scale(density, density);
        paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
        path.reset();
        // A shield outline is drawn when active or working, with a check mark when active and a
        // vertical line when working; otherwise a right-pointing arrow is drawn.
        if (active || working) {
            path.moveTo(12, 2); path.lineTo(21, 6); path.lineTo(20, 14); path.quadTo(18, 20, 12, 23);
            path.quadTo(6, 20, 4, 14); path.lineTo(3, 6); path.close();
            canvas.drawPath(path, paint);
            if (active) { path.reset(); path.moveTo(7, 12); path.lineTo(11, 16); path.lineTo(17, 9);
                canvas.drawPath(path, paint); }
            else canvas.drawLine(12, 3, 12, 21, paint);
        } else {
            canvas.drawLine(3, 12, 21, 12, paint);
            canvas.drawLine(15, 6, 21, 12, paint);
            canvas.drawLine(21, 12, 15, 18, paint);
        }
        // restore undoes the translate and scale; restoreToCount pops the alpha layer.
        canvas.restore(); canvas.restoreToCount(layer);
        // Schedules the next frame only while the view is visible and attached, so the redraw loop
        // stops when the view is hidden or detached.
        if (working && animate && isShown() && isAttachedToWindow()) postInvalidateDelayed(42);
    }

    /**
     * Rounds to whole pixels, so dp(4.5f) is 9 at density 2 and 5 at density 1.
     */
    private int dp(float value) { return Math.round(value * density); }
}
