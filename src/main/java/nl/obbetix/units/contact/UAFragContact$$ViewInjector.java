/*
 * Binds views from an inflated contact layout to fields of the target fragment and routes clicks
 * on five buttons to its submit method. inject looks up each view by resource id, casts it into
 * the matching field and, for the buttons, attaches a click listener. All five listeners call the
 * same submit method, which tells the buttons apart by view id. reset clears every field that
 * inject set, so the two calls work as a pair around the life of one inflated view.
 */
package nl.obbetix.units.contact;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import nl.obbetix.ShellA4.R;

public class UAFragContact$$ViewInjector<T extends nl.obbetix.units.contact.UAFragContact> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from the source layout; the quoted text only
    // names the field in that failure message.
    view = finder.findRequiredView(source, R.id.menuShare, "field 'originalMenu'");
    target.originalMenu = finder.castView(view, R.id.menuShare, "field 'originalMenu'");
    view = finder.findRequiredView(source, R.id.contactList, "field 'contactsLV'");
    target.contactsLV = finder.castView(view, R.id.contactList, "field 'contactsLV'");
    view = finder.findRequiredView(source, R.id.replacementButton, "field 'replacementButton' and method 'submit'");
    target.replacementButton = finder.castView(view, R.id.replacementButton, "field 'replacementButton'");
    // A debouncing listener drops a click that arrives while an earlier click is still being
    // handled, so a quick double tap runs submit once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          // The clicked view is passed through so submit can switch on its id.
          target.submit(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.contactShareSms, "field 'sButton' and method 'submit'");
    target.sButton = finder.castView(view, R.id.contactShareSms, "field 'sButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.submit(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.contactShareFacebook, "field 'fButton' and method 'submit'");
    target.fButton = finder.castView(view, R.id.contactShareFacebook, "field 'fButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.submit(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.contactShareTwitter, "field 'tButton' and method 'submit'");
    target.tButton = finder.castView(view, R.id.contactShareTwitter, "field 'tButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.submit(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.contactShareEmail, "field 'eButton' and method 'submit'");
    target.eButton = finder.castView(view, R.id.contactShareEmail, "field 'eButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.submit(p0);
        }
      });
  }

  /**
   * Only references are cleared; listeners stay on the old views, which are dropped along with
   * their layout.
   */
  @Override public void reset(T target) {
    target.originalMenu = null;
    target.contactsLV = null;
    target.replacementButton = null;
    target.sButton = null;
    target.fButton = null;
    target.tButton = null;
    target.eButton = null;
  }
}
