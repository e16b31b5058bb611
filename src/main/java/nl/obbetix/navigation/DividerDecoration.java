/*
 * Reserves a strip under each row of the list and paints a translucent white bar into that strip,
 * so the divider fills the gap instead of covering row content.
 */
package nl.obbetix.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin line below each row of the drawer list.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public DividerDecoration(Context context) {
        // An alpha of 40 out of 255 is roughly 16% opaque.
        paint.setColor(Color.argb(40, 255, 255, 255));
        // The density is truncated but never below one pixel: 1.5 gives 1px, 3.0 gives 3px.
        height = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bar starts at the child's bottom, inside the gap set by getItemOffsets, and
            // spans the width between the parent's paddings.
            c.drawRect(parent.getPaddingLeft(), child.getBottom(),
                    parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height, paint);
        }
    }
}
