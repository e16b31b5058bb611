/*
 * Binds the nine contact-row fields of a ContactHolder to views in its row layout, and clears them
 * again. inject looks up each field's view by id through the given finder, casts it to the field's
 * type and assigns it. reset sets the same nine fields back to null.
 */
package nl.obbetix.units.contact;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.UATextView;

public class UAAdapterContact$ContactHolder$$ViewInjector<T extends UAAdapterContact.ContactHolder> implements ButterKnife.Injector<T> {
  /**
   * Each pair of lines handles one field: findRequiredView looks the id up in source, and castView
   * casts the result to the field's declared type. The quoted field name is passed along so that a
   * missing view can be reported by name.
   */
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contactLVName, "field 'name'");
    target.name = finder.castView(view, R.id.contactLVName, "field 'name'");
    view = finder.findRequiredView(source, R.id.contactLVStreet, "field 'address'");
    target.address = finder.castView(view, R.id.contactLVStreet, "field 'address'");
    view = finder.findRequiredView(source, R.id.contactLVPcCity, "field 'postcodeAndCity'");
    target.postcodeAndCity = finder.castView(view, R.id.contactLVPcCity, "field 'postcodeAndCity'");
    view = finder.findRequiredView(source, R.id.contactLVCountry, "field 'country'");
    target.country = finder.castView(view, R.id.contactLVCountry, "field 'country'");
    view = finder.findRequiredView(source, R.id.contactLVTelephone, "field 'phone'");
    target.phone = finder.castView(view, R.id.contactLVTelephone, "field 'phone'");
    view = finder.findRequiredView(source, R.id.contactLVMobile, "field 'mobile'");
    target.mobile = finder.castView(view, R.id.contactLVMobile, "field 'mobile'");
    view = finder.findRequiredView(source, R.id.contactLVEmail, "field 'email'");
    target.email = finder.castView(view, R.id.contactLVEmail, "field 'email'");
    view = finder.findRequiredView(source, R.id.contactLVComment, "field 'comment'");
    target.comment = finder.castView(view, R.id.contactLVComment, "field 'comment'");
    view = finder.findRequiredView(source, R.id.contactLVMap, "field 'map'");
    target.map = finder.castView(view, R.id.contactLVMap, "field 'map'");
  }

  /**
   * Sets the nine fields assigned by inject back to null, so the holder stops holding the row's
   * views.
   */
  public void reset(T target) {
    target.name = null;
    target.address = null;
    target.postcodeAndCity = null;
    target.country = null;
    target.phone = null;
    target.mobile = null;
    target.email = null;
    target.comment = null;
    target.map = null;
  }
}
