/*
 * Binds the four child views of one document grid cell to the fields of a DocumentsHolder: inject
 * finds each view by id in the given source, requires it to be present, and casts it to the
 * field's type, while reset sets the same four fields back to null.
 */
package nl.obbetix.units.documents;

import android.view.View;

import butterknife.ButterKnife;

import nl.obbetix.ShellA4.R;

public class UAAdapterDocumentsItem$DocumentsHolder$$ViewInjector<T extends UAAdapterDocumentsItem.DocumentsHolder>
  implements ButterKnife.Injector<T> {

  @Override 
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View temp;
    // The quoted field name only labels the error raised when a required view is missing.
    temp = finder.findRequiredView(source, R.id.document_thumb, "field 'documentThumbnail'");
    target.documentThumbnail = finder.castView(temp, R.id.document_thumb, "field 'documentThumbnail'");
    temp = finder.findRequiredView(source, R.id.document_title, "field 'documentTitle'");
    target.documentTitle = finder.castView(temp, R.id.document_title, "field 'documentTitle'");
    temp = finder.findRequiredView(source, R.id.document_thumb_wrapper, "field 'thumbnailWrapper'");
    target.thumbnailWrapper = finder.castView(temp, R.id.document_thumb_wrapper, "field 'thumbnailWrapper'");
    temp = finder.findRequiredView(source, R.id.document_thumb_loader, "field 'loader'");
    target.loader = finder.castView(temp, R.id.document_thumb_loader, "field 'loader'");
  }

  @Override public void reset(T target) {
    target.documentThumbnail = null;
    target.documentTitle = null;
    target.thumbnailWrapper = null;
    target.loader = null;
  }
}
