package nl.obbetix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the icon font: its text is a glyph string such as R.string.ft_share.
 */
public class Fontastic extends TextView {

    public Fontastic(Context context) {
        super(context);
        init(context);
    }

    public Fontastic(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setTypeface(UATextView.loadTypeface(context, getFontName()));
    }

    /**
     * Asset path of the icon font.
     */
    public static String getFontName() {
        return "fonts/fontastic.ttf";
    }
}
