package nl.obbetix.units.documents;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.pnikosis.materialishprogress.ProgressWheel;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.UATextView;
import nl.obbetix.makeramen.RoundedImageView;

/**
 * Binds the four DocumentsHolder fields by view id. The fields must stay non-private for the
 * direct assignments below.
 */
public class UAAdapterDocumentsItem$DocumentsHolder$$ViewInjector<T extends UAAdapterDocumentsItem.DocumentsHolder>
  implements ButterKnife.Injector<T> {

  @Override 
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View temp;
    // findRequiredView throws when an id is absent from the row layout, and castView throws when
    // the view has another type. The item layout must contain all four ids with these view types.
    temp = (View) finder.findRequiredView(source, R.id.document_thumb, "field 'documentThumbnail'");
    target.documentThumbnail = (RoundedImageView) finder.castView(temp, R.id.document_thumb, "field 'documentThumbnail'");
    temp = (View) finder.findRequiredView(source, R.id.document_title, "field 'documentTitle'");
    target.documentTitle = (UATextView) finder.castView(temp, R.id.document_title, "field 'documentTitle'");
    temp = (View) finder.findRequiredView(source, R.id.document_thumb_wrapper, "field 'thumbnailWrapper'");
    target.thumbnailWrapper = (RelativeLayout) finder.castView(temp, R.id.document_thumb_wrapper, "field 'thumbnailWrapper'");
    temp = (View) finder.findRequiredView(source, R.id.document_thumb_loader, "field 'loader'");
    target.loader = (ProgressWheel) finder.castView(temp, R.id.document_thumb_loader, "field 'loader'");
  }

  /**
   * Clears the four view references so the holder no longer points at the row.
   */
  @Override public void reset(T target) {
    target.documentThumbnail = null;
    target.documentTitle = null;
    target.thumbnailWrapper = null;
    target.loader = null;
  }
}
