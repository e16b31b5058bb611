/*
 * Supplies the rows of a contact list from a list of UAContactItem. For each position, getView
 * reuses the recycled row or inflates a new one, wraps it in a fresh ContactHolder, and pushes
 * every field of the item through a setter. Each setter sets visibility in both branches, so a
 * recycled row never shows values left from an earlier item. setMap loads a static map image sized
 * to the screen, wraps it once in a ripple layout, and sends the clicked item to the handler
 * passed to the constructor.
 */
package nl.obbetix.units.contact;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.model.UAModel;

public class UAAdapterContact extends BaseAdapter {
    private Context context;
    private List<UAContactItem> items;
    private Handler mHandler;

    public UAAdapterContact(Context context, List<UAContactItem> items, Handler mHandler) {
        this.context = context;
        this.items = items;
        this.mHandler = mHandler;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public UAContactItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id, so ids are stable only while the list's order stays
        // the same.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // The context must be an Activity, because its layout inflater is used. A recycled row is
        // reused as it is and is not inflated again.
        if (convertView == null) convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.contact_item, viewGroup, false);

        UAContactItem item = items.get(i);
        // A new holder is made for every call, so injection runs again even on recycled rows. The
        // position is kept so the map click can find its item.
        ContactHolder holder = new ContactHolder(convertView, i);
        holder.setName(item.getName());
        holder.setAddress(item.getAddreesLine());
        holder.setPostcodeAndCity(item.getPostalcode(), item.getCity());
        holder.setCountry(item.getCountry());
        holder.setPhone(item.getPhone());
        holder.setMobile(item.getMobile());
        holder.setEmail(item.getEmail());
        holder.setComment(item.getComment());
        holder.setMap(item.getLatitude(), item.getLongitude(), item.hasMap());

        return convertView;
    }

    public class ContactHolder {
        @InjectView(R.id.contactLVName) UATextView name;
        @InjectView(R.id.contactLVStreet) UATextView address;
        @InjectView(R.id.contactLVPcCity) UATextView postcodeAndCity;
        @InjectView(R.id.contactLVCountry) UATextView country;
        @InjectView(R.id.contactLVTelephone) UATextView phone;
        @InjectView(R.id.contactLVMobile) UATextView mobile;
        @InjectView(R.id.contactLVEmail) UATextView email;
        @InjectView(R.id.contactLVComment) UATextView comment;
        @InjectView(R.id.contactLVMap) ImageView map;

        private View mView;
        private int mPosition;

        public ContactHolder(View view, int i) {
            mView = view;
            mPosition = i;
            ButterKnife.inject(this, mView);
        }

        public void setName(String name) {
            // The row hides the field when the value is null or empty, so missing data leaves no
            // blank line. The other text setters follow the same rule.
            if(name == null || name.isEmpty()) {
                this.name.setVisibility(View.GONE);
            } else {
                this.name.setVisibility(View.VISIBLE);
                this.name.setText(name);
            }
        }

        public void setAddress(String address) {
            if(address == null || address.isEmpty()) {
                this.address.setVisibility(View.GONE);
            } else {
                this.address.setText(address);
                this.address.setVisibility(View.VISIBLE);
            }
        }

        public void setPostcodeAndCity(String postalcode, String city) {
            // Both parts are needed. For example, "1234 AB" and "Amsterdam" show "1234 AB
            // Amsterdam", but if either part is missing the whole line is hidden.
            if(postalcode == null || postalcode.isEmpty() || city == null || city.isEmpty()) {
                postcodeAndCity.setVisibility(View.GONE);
            } else {
                postcodeAndCity.setText(postalcode + " " + city);
                postcodeAndCity.setVisibility(View.VISIBLE);
            }
        }

        public void setCountry(String country) {
            if(country == null || country.isEmpty()) {
                this.country.setVisibility(View.GONE);
            } else {
                this.country.setText(country);
                this.country.setVisibility(View.VISIBLE);
            }
        }

        public void setPhone(String phone) {
            if(phone == null || phone.isEmpty()) {
                this.phone.setVisibility(View.GONE);
            } else {
                this.phone.setText(phone);
                // Linkify turns the phone number text into a tappable link. The mobile and email
                // setters do the same with their own link types.
                Linkify.addLinks(this.phone, Linkify.PHONE_NUMBERS);
                this.phone.setVisibility(View.VISIBLE);
            }
        }

        public void setMobile(String mobile) {
            if(mobile == null || mobile.isEmpty()) {
                this.mobile.setVisibility(View.GONE);
            } else {
                this.mobile.setText(mobile);
                Linkify.addLinks(this.mobile, Linkify.PHONE_NUMBERS);
                this.mobile.setVisibility(View.VISIBLE);
            }
        }

        public void setEmail(String email) {
            if(email == null || email.isEmpty()) {
                this.email.setVisibility(View.GONE);
            } else {
                this.email.setText(email);
                Linkify.addLinks(this.email, Linkify.EMAIL_ADDRESSES);
                this.email.setVisibility(View.VISIBLE);
            }
        }

        public void setComment(String comment) {
            if(comment == null || comment.isEmpty()) {
                this.comment.setVisibility(View.GONE);
            } else {
                this.comment.setText(comment);
                this.comment.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows a static map for the contact only when hasMap is true. Otherwise the map is
         * hidden, along with its ripple wrapper if it has one.
         */
        public void setMap(double latitide, double longitude, boolean hasMap) {
            if(hasMap) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int width = display.getWidth();
                map.getLayoutParams().width = width;
                // Sets the view's height to a quarter of the screen width. For example, a display
                // 1080 pixels wide gives a 1080×270 view, the same 4:1 ratio as the 800×200 image
                // requested below.
                map.getLayoutParams().height = width / 4;
                // The tag keeps this row's position. The click listener reads it back when the map
                // is tapped, so a recycled view always resolves to the item it currently shows.
                map.setTag(mPosition);

                // The URL template has placeholders. String.replace swaps every occurrence, so
                // __LAT__ and __LNG__ fill both the map centre and the red marker. "%7C" is the
                // URL-encoded pipe that separates the marker's colour from its position.
                String url = context.getString(R.string.base_api_url) + context.getString(R.string.static_map_url) + "?sensor=false&zoom=18&format=png&center=__LAT__,__LNG__&size=__DX__x__DY__&markers=color:red%7C__LAT__,__LNG__";
                url = url.replace("__LAT__", ""+latitide);
                url = url.replace("__LNG__", ""+longitude);
                url = url.replace("__DX__", "800");
                url = url.replace("__DY__", "200");

                Picasso
                        .with(context)
                        .load(url)
                        .transform(new PicassoTransform.RoundedCornersTransformation(context, 2.0f))
                        .into(map);

                // On a recycled row the map is already inside a MaterialRippleLayout, so it is
                // wrapped only the first time. Otherwise each rebind would nest another ripple
                // layer.
                if (!(map.getParent() instanceof MaterialRippleLayout)) {
                    MaterialRippleLayout.on(map)
                            .rippleAlpha(0.3f)
                            .rippleColor(UAModel.getInstance(context).getColorSchemeModel().getHeaderBGColour())
                            .rippleDelayClick(true)
                            .rippleDuration(250)
                            .rippleOverlay(true)
                            .create();
                }

                map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With a null handler a tap does nothing. dispatchMessage delivers the
                        // message straight to the handler on the calling thread, without placing
                        // it in a queue.
                        if(mHandler != null) {
                            Message message = new Message();
                            message.obj = getItem((Integer)view.getTag());
                            mHandler.dispatchMessage(message);
                        }
                    }
                });

                // The parent is made visible again because the else branch may have hidden the
                // ripple wrapper when this row last showed a contact without a map.
                map.setVisibility(View.VISIBLE);
                ((View) map.getParent()).setVisibility(View.VISIBLE);
            } else {
                map.setVisibility(View.GONE);
                // A recycled row's ripple wrapper has the map's size: it goes too.
                if (map.getParent() instanceof MaterialRippleLayout) {
                    ((View) map.getParent()).setVisibility(View.GONE);
                }
            }
        }
    }
}
