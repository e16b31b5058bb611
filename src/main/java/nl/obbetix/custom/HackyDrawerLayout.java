package nl.obbetix.custom;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * DrawerLayout that survives the "pointerIndex out of range" IllegalArgumentException which the
 * support DrawerLayout can throw while intercepting multi-touch events (e.g. pinch zoom in a
 * screen under the drawer). Such an event is simply not intercepted.
 */
public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
