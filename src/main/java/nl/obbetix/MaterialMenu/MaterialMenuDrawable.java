/*
 * Draws the three-line menu icon and animates it between burger, arrow and X. One AnimationState
 * picks the pair of shapes and rotations, and transformationValue says where between them the icon
 * is. On each frame, draw reads both values and interpolates the line ends into a shared scratch
 * array. setIconState, animateIconState and setTransformationOffset each cancel a running
 * transformation animator before they write this state, so only one source moves it at a time. A
 * separate pressed animator grows and fades a circle behind the lines, apart from the
 * transformation.
 */
package nl.obbetix.MaterialMenu;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

/**
 * Material menu icon: three lines drawn as a burger, an arrow or an X, and the transformations
 * between two of them. A transformation value runs from 0 (first state of the AnimationState) to
 * 1 (second state); from 1 to 2 it turns on, a full turn in all, to the first state again.
 */
public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        BURGER, ARROW, X
    }

    public enum AnimationState {
        BURGER_ARROW(IconState.BURGER, IconState.ARROW, 0, 180),
        BURGER_X(IconState.BURGER, IconState.X, 0, 90),
        ARROW_X(IconState.ARROW, IconState.X, 180, 270);

        private final IconState first;
        private final IconState second;
        private final float firstRotation;
        private final float secondRotation;

        AnimationState(IconState first, IconState second, float firstRotation, float secondRotation) {
            this.first = first;
            this.second = second;
            this.firstRotation = firstRotation;
            this.secondRotation = secondRotation;
        }

        boolean has(IconState state) {
            return first == state || second == state;
        }

        /**
         * Returns the first value that holds both states. Every pair of distinct states matches
         * exactly one value, and two equal states match the first value that has that state, e.g.
         * (X, X) gives BURGER_X.
         */
        static AnimationState between(IconState a, IconState b) {
            for (AnimationState s : values()) {
                if (s.has(a) && s.has(b)) {
                    return s;
                }
            }
            return BURGER_ARROW;
        }
    }

    private static final long ANIMATION_DURATION = 300;
    /**
     * In dp: draw scales the canvas by density, and that scales the stroke too.
     */
    private static final float STROKE_WIDTH = 2f;

    // Lines top, middle, bottom as x1, y1, x2, y2 in dp around the centre, before rotation. The
    // arrow points right here; the rotation of 180 degrees turns it to the left.
    private static final float[] BURGER = {-9, -6, 9, -6, -9, 0, 9, 0, -9, 6, 9, 6};
    private static final float[] ARROW = {1, -7, 8, 0, -8, 0, 8, 0, 1, 7, 8, 0};
    /**
     * The middle line of X is a point at the centre; draw fades it out as well.
     */
    private static final float[] X = {-7, -7, 7, 7, 0, 0, 0, 0, -7, 7, 7, -7};

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Display density, the scale from the dp coordinates of the shape tables to pixels.
     */
    private final float density;
    /**
     * Scratch buffer that each draw rewrites: three lines of x1, y1, x2, y2, in the order of the
     * shape tables.
     */
    private final float[] lines = new float[12];

    private IconState iconState = IconState.BURGER;
    private AnimationState animationState = AnimationState.BURGER_ARROW;
    private float transformationValue;
    private float pressedProgress;
    /**
     * Set on the line and circle paints in draw, where it replaces the alpha of the colour given
     * to setColor.
     */
    private int alpha = 255;
    private ValueAnimator transformation;
    private ValueAnimator pressed;

    public MaterialMenuDrawable(int color, float density) {
        this.density = density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(STROKE_WIDTH);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        circlePaint.setStyle(Paint.Style.FILL);
        setColor(color);
    }

    public void setColor(int color) {
        linePaint.setColor(color);
        circlePaint.setColor(color);
        invalidateSelf();
    }

    public IconState getIconState() {
        return iconState;
    }

    /** Shows the state at once, without animation. */
    public void setIconState(IconState state) {
        cancel(transformation);
        if (!animationState.has(state)) {
            // The current pair lacks the state, so a pair that starts at burger is chosen. For
            // example, from ARROW_X, asking for BURGER gives BURGER_ARROW and the icon snaps to
            // value 0.
            animationState = state == IconState.X ? AnimationState.BURGER_X : AnimationState.BURGER_ARROW;
        }
        iconState = state;
        transformationValue = state == animationState.first ? 0 : 1;
        invalidateSelf();
    }

    /** Animates from the shown state to the given one. getIconState answers the new state at once. */
    public void animateIconState(IconState state) {
        cancel(transformation);
        float from;
        float to;
        if (animationState.has(state) && animationState.has(iconState)) {
            // Both ends lie in the current pair, so the animation starts from wherever the icon is
            // now, even midway through an earlier transformation.
            from = transformationValue;
        } else {
            animationState = AnimationState.between(iconState, state);
            // A new pair starts from the rest value of the shown state: 0 for its first state, 1
            // for its second.
            from = iconState == animationState.first ? 0 : 1;
        }
        if (state == animationState.second) {
            to = 1;
        } else {
            // Back to the first state: from the second state on, the turn goes on to 2.
            to = from >= 1 ? 2 : 0;
        }
        iconState = state;
        // Already at the target, e.g. when asked for the shown state, so the value is set without
        // an animator.
        if (from == to) {
            transformationValue = to;
            invalidateSelf();
            return;
        }
        transformation = ValueAnimator.ofFloat(from, to);
        transformation.setDuration(ANIMATION_DURATION);
        transformation.setInterpolator(new DecelerateInterpolator());
        transformation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                transformationValue = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        transformation.start();
    }

    /** Like animateIconState, with a pressed circle that grows and fades. */
    public void animatePressedState(IconState state) {
        cancel(pressed);
        pressed = ValueAnimator.ofFloat(0, 1);
        pressed.setDuration(ANIMATION_DURATION);
        pressed.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // The last frame reports exactly 1. Resetting to 0 then hides the circle, since
                // draw paints it only while progress is above 0.
                pressedProgress = value < 1 ? value : 0;
                invalidateSelf();
            }
        });
        pressed.start();
        animateIconState(state);
    }

    /** Sets the transformation directly, e.g. following a drawer slide; value from 0 to 2. */
    public void setTransformationOffset(AnimationState state, float value) {
        cancel(transformation);
        animationState = state;
        // Clamped to 0..2. iconState names the nearer resting shape, so 1.7 counts as the first
        // state and 0.6 as the second.
        transformationValue = Math.max(0, Math.min(2, value));
        iconState = transformationValue < .5f || transformationValue > 1.5f ? state.first : state.second;
        invalidateSelf();
    }

    private static void cancel(ValueAnimator animator) {
        // Only a running animator is cancelled; the value stays where its last update left it.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    private static float[] shape(IconState state) {
        switch (state) {
            case ARROW:
                return ARROW;
            case X:
                return X;
            default:
                return BURGER;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();

        if (pressedProgress > 0) {
            // The circle fades to 0 as it grows to half the smaller side. With alpha 255 and
            // progress 0.5 it is drawn at 38, with a radius of a quarter of that side.
            circlePaint.setAlpha((int) (alpha * .3f * (1 - pressedProgress)));
            canvas.drawCircle(cx, cy, Math.min(bounds.width(), bounds.height()) / 2f * pressedProgress, circlePaint);
        }

        float value = transformationValue;
        // Above 1 the shapes run back, so 1.5 shows the same halfway mix as 0.5 while the rotation
        // goes on.
        float fraction = value <= 1 ? value : 2 - value;
        // Up to 1 the rotation goes from first to second; beyond 1 it goes on to first plus 360.
        // For BURGER_ARROW, 1.5 gives 180 + (360 - 180) * 0.5 = 270 degrees.
        float rotation = value <= 1
                ? animationState.firstRotation + (animationState.secondRotation - animationState.firstRotation) * value
                : animationState.secondRotation + (animationState.firstRotation + 360 - animationState.secondRotation) * (value - 1);
        float[] from = shape(animationState.first);
        float[] to = shape(animationState.second);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = from[i] + (to[i] - from[i]) * fraction;
        }
        // X has no middle line: it fades out on the way to X.
        float middleAlpha = animationState.second == IconState.X ? 1 - fraction : 1;

        // The shapes are centred on the origin: the origin moves to the centre of the bounds, then
        // the canvas rotates and scales dp to pixels. restore undoes all of this for the caller.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rotation);
        canvas.scale(density, density);
        linePaint.setAlpha(alpha);
        // The top and bottom lines use the full alpha; the middle line, drawn last, gets the faded
        // alpha.
        canvas.drawLine(lines[0], lines[1], lines[2], lines[3], linePaint);
        canvas.drawLine(lines[8], lines[9], lines[10], lines[11], linePaint);
        linePaint.setAlpha((int) (alpha * middleAlpha));
        canvas.drawLine(lines[4], lines[5], lines[6], lines[7], linePaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored rather than set on the paints, since draw resets the paint alpha each time.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
        circlePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
