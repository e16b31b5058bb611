package nl.obbetix.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the credit counters, in a heavy condensed face (the system's condensed bold, as
 * the app has no Impact font asset).
 */
public class Impact extends TextView {

    public Impact(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    }
}
