/*
 * Puts the app font on an EditText when it is inflated, using the typeface cache in UATextView;
 * with no saved font nothing changes.
 */
package nl.obbetix.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app font (see UATextView).
 */
public class UAEditText extends EditText {

    public UAEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Typeface typeface = UATextView.appTypeface(context);
        if (typeface != null) {
            // The style from the layout attributes, such as bold, survives the font change; normal
            // is used when there is no typeface yet.
            Typeface current = getTypeface();
            setTypeface(typeface, current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }
}
