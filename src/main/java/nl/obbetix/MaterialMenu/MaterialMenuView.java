/*
 * Hosts a MaterialMenuDrawable as the content of a clickable view and forwards the state, colour
 * and transformation calls to it. The drawable is sized to the padded area whenever the view size
 * changes, and it is drawn after the background. Its invalidations reach this view through the
 * callback and verifyDrawable.
 */
package nl.obbetix.MaterialMenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * View showing a MaterialMenuDrawable over its background, used in layouts by its class name
 * (the toolbar's menu icon). The lines are white until setColor.
 */
public class MaterialMenuView extends View {

    private final MaterialMenuDrawable drawable;

    public MaterialMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density converts the drawable's dp shape coordinates to this screen's pixels.
        drawable = new MaterialMenuDrawable(Color.WHITE, context.getResources().getDisplayMetrics().density);
        // With the view as callback, invalidateSelf in the drawable redraws this view.
        drawable.setCallback(this);
        setClickable(true);
    }

    public void setColor(int color) {
        drawable.setColor(color);
    }

    public MaterialMenuDrawable.IconState getState() {
        return drawable.getIconState();
    }

    public void setState(MaterialMenuDrawable.IconState state) {
        drawable.setIconState(state);
    }

    public void animateState(MaterialMenuDrawable.IconState state) {
        drawable.animateIconState(state);
    }

    public void animatePressedState(MaterialMenuDrawable.IconState state) {
        drawable.animatePressedState(state);
    }

    public void setTransformationOffset(MaterialMenuDrawable.AnimationState animationState, float value) {
        drawable.setTransformationOffset(animationState, value);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bounds sit inside the padding, so the icon centres in the padded area and the
        // pressed circle fits inside it.
        drawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this check the view would reject invalidations from its own drawable, and the
        // animations would not show.
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawable.draw(canvas);
    }
}
