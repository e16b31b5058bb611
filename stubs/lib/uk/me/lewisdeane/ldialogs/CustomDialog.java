/*
 * Stand-in for uk.me.lewisdeane.ldialogs.CustomDialog (L Dialogs, not served by a registry). Only
 * what the app calls: a Dialog with a title, the content text, a positive button and, when a
 * negative text is set, a negative button; the buttons call the ClickListener.
 */
package uk.me.lewisdeane.ldialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a dialog window entirely in code from the Builder's settings: a bold title, optional
 * content text, and a row holding a positive button and, only when negative text was set, a
 * negative button; each button forwards its click to the ClickListener given to setClickListener,
 * and does nothing while no listener is set.
 */
public class CustomDialog extends BaseDialog {

    public interface ClickListener {
        void onConfirmClick();

        void onCancelClick();
    }

    private ClickListener clickListener;

    private CustomDialog(Builder builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = builder.context;
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 2);
        root.setBackgroundColor(builder.darkTheme ? Color.rgb(0x42, 0x42, 0x42) : Color.WHITE);

        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(builder.typeface, Typeface.BOLD);
        title.setTextColor(builder.titleColor);
        title.setGravity(builder.titleAlignment.getGravity());
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        if (builder.content != null) {
            TextView content = new TextView(context);
            content.setText(builder.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.setTypeface(builder.typeface);
            content.setTextColor(builder.contentColor);
            content.setPadding(0, padding / 2, 0, padding / 2);
            root.addView(content);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(builder.rightToLeft ? Gravity.LEFT : Gravity.RIGHT);

        TextView positive = makeButton(context, builder.positiveText, builder.positiveColor, builder.typeface, padding / 2);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onConfirmClick();
                }
            }
        });
        TextView negative = null;
        if (builder.negativeText != null) {
            negative = makeButton(context, builder.negativeText, builder.negativeColor, builder.typeface, padding / 2);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onCancelClick();
                    }
                }
            });
        }
        // Left to right: negative then positive; right to left: positive then negative.
        if (builder.rightToLeft) {
            buttons.addView(positive);
            if (negative != null) {
                buttons.addView(negative);
            }
        } else {
            if (negative != null) {
                buttons.addView(negative);
            }
            buttons.addView(positive);
        }
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private static TextView makeButton(Context context, String text, int color, Typeface typeface, int padding) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTypeface(typeface, Typeface.BOLD);
        button.setTextColor(color);
        button.setPadding(padding, padding, padding, padding);
        button.setClickable(true);
        return button;
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public static class Builder {

        private final Context context;
        private final String title;
        private final String positiveText;
        private String content;
        private boolean darkTheme;
        private String negativeText;
        private int negativeColor = Color.GRAY;
        private Typeface typeface = Typeface.DEFAULT;
        private Alignment titleAlignment = Alignment.LEFT;
        private int titleColor = Color.BLACK;
        private int contentColor = Color.DKGRAY;
        private int positiveColor = Color.BLACK;
        private boolean rightToLeft;

        public Builder(Context context, String title, String positiveText) {
            this.context = context;
            this.title = title;
            this.positiveText = positiveText;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder darkTheme(boolean darkTheme) {
            this.darkTheme = darkTheme;
            return this;
        }

        public Builder negativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder negativeColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder titleAlignment(Alignment alignment) {
            this.titleAlignment = alignment;
            return this;
        }

        public Builder titleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder contentColor(int color) {
            this.contentColor = color;
            return this;
        }

        public Builder positiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder rightToLeft(boolean rightToLeft) {
            this.rightToLeft = rightToLeft;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }
}
