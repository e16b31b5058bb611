/*
 * Builds a horizontal, centred, clickable row of two child views created in code, a Fontastic
 * glyph and a UATextView label, then fills them from the layout attributes. The label therefore
 * uses the app font, and the shared text colour keeps glyph and label alike; callers reach the
 * glyph through getLeftIcon.
 */
package nl.obbetix.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.obbetix.ShellA4.R;

/**
 * Button made of an icon-font glyph on the left and a label. Label, glyph and text colour come
 * from the layout attributes uaib_label, uaib_icon and uaib_textColor.
 */
public class UAIconButton extends LinearLayout {

    private Fontastic leftIcon;
    private UATextView label;

    public UAIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // A LinearLayout does not take clicks by default; this lets the whole row, not just a
        // child, receive taps.
        setClickable(true);

        // 8 dp in pixels, truncated by the cast: at density 1.5 this gives 12 px. It is the gap to
        // the right of the glyph, between glyph and label.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        leftIcon = new Fontastic(context);
        leftIcon.setGravity(Gravity.CENTER);
        leftIcon.setPadding(0, 0, padding, 0);
        addView(leftIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        label = new UATextView(context);
        label.setGravity(Gravity.CENTER_VERTICAL);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A null attrs skips every attribute, and any attribute left out of the layout keeps the
        // child views' own defaults.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UAIconButton);
            try {
                CharSequence text = a.getText(R.styleable.UAIconButton_uaib_label);
                if (text != null) {
                    label.setText(text);
                }
                CharSequence icon = a.getText(R.styleable.UAIconButton_uaib_icon);
                if (icon != null) {
                    leftIcon.setText(icon);
                }
                if (a.hasValue(R.styleable.UAIconButton_uaib_textColor)) {
                    int color = a.getColor(R.styleable.UAIconButton_uaib_textColor, 0);
                    label.setTextColor(color);
                    leftIcon.setTextColor(color);
                }
            } finally {
                // The TypedArray goes back to the shared pool even when a read throws.
                a.recycle();
            }
        }
    }

    /**
     * The glyph view left of the label; callers set its glyph and size.
     */
    public TextView getLeftIcon() {
        return leftIcon;
    }
}
