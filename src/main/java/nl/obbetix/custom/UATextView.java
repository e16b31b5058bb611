package nl.obbetix.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

import nl.obbetix.helpers.UAFont;

/**
 * TextView in the app font: the font saved by UAFont (an asset under fonts/), or the default
 * font when none is saved.
 */
public class UATextView extends TextView {

    private static final HashMap<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

    public UATextView(Context context) {
        super(context);
        init(context);
    }

    public UATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        String font = UAFont.getFontName(context);
        if (font != null) {
            Typeface current = getTypeface();
            setCustomTypeface(font, current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }

    /**
     * Sets the font from an asset path with the given style (Typeface.BOLD etc.). A null path
     * keeps the current font and applies only the style.
     */
    public void setCustomTypeface(String assetPath, int style) {
        if (assetPath == null) {
            setTypeface(getTypeface(), style);
        } else {
            setTypeface(loadTypeface(getContext(), assetPath), style);
        }
    }

    /**
     * Loads a font asset once and keeps it, since every view of the app uses the same few fonts.
     */
    static Typeface loadTypeface(Context context, String assetPath) {
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                TYPEFACES.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /**
     * The app font saved by UAFont, or null when none is saved.
     */
    static Typeface appTypeface(Context context) {
        String font = UAFont.getFontName(context);
        return font == null ? null : loadTypeface(context, font);
    }
}
