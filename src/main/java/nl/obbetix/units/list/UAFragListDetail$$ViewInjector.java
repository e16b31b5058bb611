/*
 * Binds the view with id lud_container from the given source into the target's detailsContainer
 * field, with the finder handling a missing view, and sets that field back to null on reset.
 */
package nl.obbetix.units.list;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import nl.obbetix.ShellA4.R;

public class UAFragListDetail$$ViewInjector<T extends UAFragListDetail> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lud_container, "field 'detailsContainer'");
    target.detailsContainer = finder.castView(view, R.id.lud_container, "field 'detailsContainer'");
  }

  @Override public void reset(T target) {
    target.detailsContainer = null;
  }
}
