/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs; no served version
 * has the ListCallback single-choice API the app uses). Only what the app calls: a Dialog that
 * lists the items; a tap on an item calls ListCallback.onSelection(dialog, view, index, text).
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Lists the items as plain text rows in a scrolling dialog with no title; unlike the library's
 * single-choice list, which shows a radio button per item, the preselected row only gets
 * setSelected, and a tap calls the callback without closing the dialog.
 */
public class MaterialDialog extends Dialog {

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private MaterialDialog(final Builder builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);

        float density = builder.context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout list = new LinearLayout(builder.context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < builder.items.length; i++) {
            final int index = i;
            final TextView item = new TextView(builder.context);
            item.setText(builder.items[i]);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setPadding(padding, padding, padding, padding);
            item.setSelected(i == builder.selectedIndex);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.callback != null) {
                        builder.callback.onSelection(MaterialDialog.this, v, index, builder.items[index]);
                    }
                }
            });
            list.addView(item);
        }
        ScrollView scroll = new ScrollView(builder.context);
        scroll.addView(list);
        setContentView(scroll);
    }

    public static class Builder {

        private final Context context;
        private CharSequence[] items = new CharSequence[0];
        private boolean cancelable = true;
        private int selectedIndex = -1;
        private ListCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallback callback) {
            this.selectedIndex = selectedIndex;
            this.callback = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
