package nl.obbetix.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/**
 * Makes background shapes in code.
 */
public class ShapeMaker {

    /**
     * A filled rectangle with rounded corners. radii holds 8 values in dp, one x/y pair per corner
     * in the order top-left, top-right, bottom-right, bottom-left. The border (stroke, in dp) is
     * drawn only when stroke > 0 and a strokeColor is given.
     */
    public static Drawable getRectangleShape(Context context, float[] radii, int stroke, Integer strokeColor, int fill) {
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics());

        float[] radiiPx = new float[radii.length];
        for (int i = 0; i < radii.length; i++) {
            radiiPx[i] = radii[i] * density;
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(radiiPx);
        shape.setColor(fill);
        if (stroke > 0 && strokeColor != null) {
            shape.setStroke(Math.round(stroke * density), strokeColor);
        }
        return shape;
    }
}
