/*
 * A ViewPager that passes each touch event, both intercepted and delivered, to an optional Handler
 * as a Message carrying the MotionEvent, then lets the pager handle it as usual. If handling
 * throws, the exception is logged and the event is reported as not handled. The pager also acts as
 * a page transformer that shifts each visible page's image sideways for a parallax effect.
 */
package nl.obbetix.units.generic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import nl.obbetix.ShellA4.R;
import nl.obbetix.logging.UALogger;

public class HackyViewPager extends ViewPager implements ViewPager.PageTransformer {

    private static final String TAG = HackyViewPager.class.getName();
    /**
     * Optional; while it is null, touches go only to the pager.
     */
    private Handler mHandler;

    /**
     *  Constructors.
     */
    public HackyViewPager(Context context) {
        this(context, null);
    }
    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler){
        mHandler = handler;
    }

    public boolean onTouchEvent(MotionEvent event) {
        try {
            if(mHandler != null){
                Message msg = new Message();
                msg.obj = event;
                // dispatchMessage runs the handler at once on this thread, before the pager sees
                // the event.
                mHandler.dispatchMessage(msg);
            }
            return super.onTouchEvent(event);
        } catch (Exception ex) {
            UALogger.logException(TAG, ex);
        }

        // Reached only when handling threw, so the event counts as not consumed.
        return false;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if(mHandler != null){
                Message msg = new Message();
                msg.obj = event;
                mHandler.dispatchMessage(msg);
            }
            return super.onInterceptTouchEvent(event);
        } catch (Exception ex) {
            UALogger.logException(TAG, ex);
        }

        return false;
    }

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        final ImageView image = (ImageView) view.findViewById(R.id.iud_image_item);

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(1);

        } else if (position <= 1) { // [-1,1]

            // For example, pageWidth 720 and position 0.5 give 720 / 2 = 360 (integer division)
            // and a shift of -180, so the image moves half as far as its page.
            image.setTranslationX(-position * (pageWidth / 2)); //Half the normal speed

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(1);
        }
    }

}
