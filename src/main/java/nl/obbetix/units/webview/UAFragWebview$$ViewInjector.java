/*
 * Binds UAFragWebview's three view fields from its inflated layout and clears them again. Each
 * field is looked up as a required view by id and then cast to the field's type, and reset sets
 * all three back to null.
 */
package nl.obbetix.units.webview;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.pnikosis.materialishprogress.ProgressWheel;

import nl.obbetix.ShellA4.R;

public class UAFragWebview$$ViewInjector<T extends UAFragWebview> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error reported when the view is missing.
    view = finder.findRequiredView(source, R.id.webview_container, "field 'webView'");
    target.webView = finder.castView(view, R.id.webview_container, "field 'webView'");
    view = finder.findRequiredView(source, R.id.webview_loader, "field 'progressWheelWrapper'");
    target.progressWheelWrapper = finder.castView(view, R.id.webview_loader, "field 'progressWheelWrapper'");
    view = finder.findRequiredView(source, R.id.progress_loader, "field 'progressWheel'");
    target.progressWheel = finder.castView(view, R.id.progress_loader, "field 'progressWheel'");
  }

  /**
   * Drops the references so the fields no longer point at the destroyed views.
   */
  @Override public void reset(T target) {
    target.webView = null;
    target.progressWheelWrapper = null;
    target.progressWheel = null;
  }
}
