/*
 * Turns a list of document items into grid cells, one per position, reusing cell views through a
 * holder stored in each row's tag. getView inflates a row only when no recycled one is passed in,
 * then has the holder write the item's name and load its thumbnail. The holder sizes each cell as
 * a square whose side splits the screen width among the configured grid columns, gives it a
 * one-pixel separator-coloured border, and loads the image into it with Picasso.
 */
package nl.obbetix.units.documents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.UATextView;
import nl.obbetix.makeramen.RoundedImageView;

/**
 * ArrayAdapter class for documents
 * Class that is used to parse the LinkedList of UADocumentsItems to a gridview
 */
public class UAAdapterDocumentsItem extends ArrayAdapter<UADocumentsItem> {
    /**
     * Must be an Activity: getView casts it to obtain a layout inflater.
     */
    private Context context;
    private int layoutResourceId;
    private LinkedList<UADocumentsItem> items;

    public UAAdapterDocumentsItem(Context context, int layoutResourceId, LinkedList<UADocumentsItem> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        DocumentsHolder dHolder;
        UADocumentsItem item = items.get(position);

        // A recycled row already carries its holder, so views are looked up once per inflated row
        // rather than on every call.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            dHolder = new DocumentsHolder(row, context);
            row.setTag(dHolder);
        }
        else {
            dHolder = (DocumentsHolder) row.getTag();
        }
        // Both values are set on every call, since a recycled holder still shows the previous
        // item's title and image.
        dHolder.setTitle(item.getName());
        dHolder.setThumbnail(item.getThumb());

        return row;
    }

    /**
     * Viewholder
     * Class used as a viewholder for the item with thumb, title.
     */
    public class DocumentsHolder {
        @InjectView(R.id.document_title)
        UATextView documentTitle;

        @InjectView(R.id.document_thumb)
        RoundedImageView documentThumbnail;

        @InjectView(R.id.document_thumb_wrapper)
        RelativeLayout thumbnailWrapper;

        @InjectView(R.id.document_thumb_loader)
        ProgressWheel loader;

        private View mView;
        private Context mContext;

        /**
         * Constructor
         * @param view View
         * @param context Context
         */
        public DocumentsHolder(View view, Context context) {
            mView = view;
            mContext = context;
            // Fills the four annotated fields from the row, which the setters below depend on.
            ButterKnife.inject(this, mView);
        }

        /**
         * Setter to set the title of the item
         * @param title String
         */
        public void setTitle(String title) {
            documentTitle.setText(title);
        }

        /**
         * Setter to set the thumbnail. The picture is fit based on the number of grid columns.
         *
         * @param src
         */
        public void setThumbnail(String src) {
            int width = getItemWidth();

            GradientDrawable gd = (GradientDrawable)mContext.getResources().getDrawable(R.drawable.media_thumbnail_border);
            // mutate gives this drawable its own state, so the stroke set next does not alter
            // other drawables loaded from the same resource.
            gd.mutate();
            gd.setStroke(1, mContext.getResources().getColor(R.color.seperator));
            thumbnailWrapper.setBackgroundDrawable(gd);
            thumbnailWrapper.setPadding(1, 1, 1, 1);
            thumbnailWrapper.getLayoutParams().height = width;
            thumbnailWrapper.getLayoutParams().width = width;
            documentThumbnail.getLayoutParams().height = width;
            documentThumbnail.getLayoutParams().width = width;

            // fit scales the image to the view's size; if loading fails the no_image drawable is
            // shown.
            Picasso.with(mContext).load(src).fit().error(mContext.getResources().getDrawable(R.drawable.no_image)).into(documentThumbnail);
        }

        /**
         * Getter that returns the correct item width based on the device width and number of grid columns.
         * @return width
         */
        public int getItemWidth() {
            WindowManager wm = (WindowManager) mContext.getSystemService(android.content.Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            int screenWidth;
            // API 13 and lower read the width through the older getWidth call.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                screenWidth = display.getWidth();
            } else {
                display.getSize(size);
                screenWidth = size.x;
            }

            int numberOfCols = mContext.getResources().getInteger(R.integer.doc_grid_cols_num);
            float dpadding = 10 * mContext.getResources().getDisplayMetrics().density;
            // Each column loses 10dp: with a 1080-pixel screen, density 3 and 3 columns, 1080 - 30
            // * 3 = 990, cast to int and divided by 3, gives 330 pixels.
            return (int)(screenWidth - (dpadding * numberOfCols)) / numberOfCols;
        }
    }
}
