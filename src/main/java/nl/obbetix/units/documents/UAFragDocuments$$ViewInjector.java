/*
 * Binds the documents fragment's processing overlay, tab strip and pager from its inflated root by
 * id, requiring each view to exist, and reset nulls those three fields again.
 */
package nl.obbetix.units.documents;

import android.view.View;

import butterknife.ButterKnife;

import nl.obbetix.ShellA4.R;

public class UAFragDocuments$$ViewInjector<T extends UAFragDocuments> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.processing_overlay, "field 'processingOverlay'");
    // The overlay field is a plain View, so it is stored without a cast.
    target.processingOverlay = view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabHost'");
    target.tabHost = finder.castView(view, R.id.tabs, "field 'tabHost'");
    view = finder.findRequiredView(source, R.id.media_viewpager, "field 'pager'");
    target.pager = finder.castView(view, R.id.media_viewpager, "field 'pager'");
  }

  @Override public void reset(T target) {
    target.processingOverlay = null;
    target.tabHost = null;
    target.pager = null;
  }
}
