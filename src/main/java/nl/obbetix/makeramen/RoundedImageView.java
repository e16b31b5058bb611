package nl.obbetix.makeramen;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's RoundedImageView, used in layouts and code by this class name. The work is done by
 * the RoundedImageView library (com.makeramen:roundedimageview); layouts set it with its riv_*
 * attributes.
 */
public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
