/*
 * Shows each folder of the documents unit as a row with its name and an arrow, both in the content
 * foreground colour of the app's colour scheme. A row passed in by the list is reused, and only
 * its texts and colours are set again.
 */
package nl.obbetix.units.documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.model.UAModel;

/**
 * ArrayAdapter class for document folders
 * Class that is used to show the LinkedList of UADocumentsFolderItems as rows with the folder name
 */
public class UAAdapterDocumentsFolder extends ArrayAdapter<UADocumentsFolderItem> {
    private int layoutResourceId;
    /**
     * The same list handed to super, so positions here match the adapter's count and items.
     */
    private LinkedList<UADocumentsFolderItem> items;

    public UAAdapterDocumentsFolder(Context context, int layoutResourceId, LinkedList<UADocumentsFolderItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }

        // The colour is read again for each row, so a row shows the scheme current at the time it
        // is bound.
        int colour = UAModel.getInstance(getContext()).getColorSchemeModel().getContentFGColour();
        TextView name = (TextView) row.findViewById(R.id.documents_folder_name);
        name.setText(items.get(position).getName());
        name.setTextColor(colour);
        ((TextView) row.findViewById(R.id.documents_folder_arrow)).setTextColor(colour);

        return row;
    }
}
