package nl.obbetix.carousel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.model.UAImagePair;

/**
 * Horizontal row of thumbnails. A tap on one sends the handler a Message whose obj is a Bundle
 * with "image_item_list" (all pairs) and "index" (the tapped position), ready for the image
 * viewer.
 */
public class UACarousel extends HorizontalScrollView {

    private static final String IMAGE_ITEM_LIST = "image_item_list";
    private static final String INDEX = "index";

    /** Thumbnail side when the carousel has no fixed height, in dp. */
    private static final int THUMB_SIZE_DP = 100;
    private static final int THUMB_MARGIN_DP = 4;

    private LinearLayout row;
    private Handler handler;
    private final ArrayList<UAImagePair> images = new ArrayList<UAImagePair>();

    public UACarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Shows a thumbnail for each pair, in place of those shown before (the detail screens call it
     * again for each item their arrows step to). The thumb is loaded, or the source when a pair
     * has no thumb.
     */
    public void addImages(ArrayList<UAImagePair> pairs) {
        if (pairs == null) {
            return;
        }
        images.clear();
        row.removeAllViews();

        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        ViewGroup.LayoutParams own = getLayoutParams();
        int margin = Math.round(THUMB_MARGIN_DP * density);
        int size = own != null && own.height > 0 ? own.height - 2 * margin
                : Math.round(THUMB_SIZE_DP * density);

        for (UAImagePair pair : pairs) {
            final int index = images.size();
            images.add(pair);

            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(thumb, params);

            String url = pair.getThumb();
            if (url == null || url.isEmpty()) {
                url = pair.getSource();
            }
            if (url != null && !url.isEmpty()) {
                Picasso.with(getContext()).load(url).fit().centerCrop().into(thumb);
            }

            thumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendTap(index);
                }
            });
        }
    }

    private void sendTap(int index) {
        if (handler == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(IMAGE_ITEM_LIST, new ArrayList<UAImagePair>(images));
        bundle.putInt(INDEX, index);

        Message message = handler.obtainMessage();
        message.obj = bundle;
        handler.sendMessage(message);
    }
}
