package nl.obbetix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner of text fields, each with an optional tag. Positions follow the order in which fields
 * were added.
 */
public class UASpinnerSelector extends Spinner {

    private final ArrayList<String> fields = new ArrayList<String>();
    private final ArrayList<Object> tags = new ArrayList<Object>();
    private FieldAdapter adapter;
    private Integer textColor;

    public UASpinnerSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        adapter = new FieldAdapter(context);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    /**
     * Adds a field without a tag.
     */
    public void addFields(String value) {
        addField(value, null);
    }

    /**
     * Adds a field and keeps the tag that getSeletctedTag gives back while it is selected.
     */
    public void addField(String value, String tag) {
        fields.add(value);
        tags.add(tag);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes every field and tag; the first field added next is the selected one.
     */
    public void resetAllFields() {
        fields.clear();
        tags.clear();
        adapter.notifyDataSetChanged();
        setSelection(0);
    }

    public void onItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        setOnItemSelectedListener(listener);
    }

    /**
     * Tag of the selected field, or null when nothing is selected.
     */
    public Object getSeletctedTag() {
        int position = getSelectedItemPosition();
        return position >= 0 && position < tags.size() ? tags.get(position) : null;
    }

    /**
     * Text of the selected field, or null when nothing is selected.
     */
    public String getSeletctedField() {
        int position = getSelectedItemPosition();
        return position >= 0 && position < fields.size() ? fields.get(position) : null;
    }

    /**
     * Colour of the shown (selected) field's text.
     */
    public void setTextColor(int color) {
        textColor = color;
        adapter.notifyDataSetChanged();
    }

    /**
     * Selects the field at the position.
     */
    public void setSelected(int position) {
        setSelection(position);
    }

    private class FieldAdapter extends ArrayAdapter<String> {

        FieldAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item, fields);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (textColor != null && view instanceof TextView) {
                ((TextView) view).setTextColor(textColor);
            }
            return view;
        }
    }
}
