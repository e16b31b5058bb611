/*
 * Binds an array of mixed item objects to list rows built from three layouts, choosing the layout
 * from each element's runtime class. getView either inflates a layout and builds a
 * ClientcardHolder stored as a view tag keyed by that layout id, or reads the holder back from a
 * recycled view. Either way the holder is written to a shared field that the matching init method
 * then reads to fill in texts, images, colors and visibility. On deal rows, purchase clicks are
 * reported to an optional Handler as a Message whose arg1 is the row position, or -1 when the
 * user's credits are too low.
 */
package nl.obbetix.units.clientcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.Impact;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.logging.UALogger;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;

public class UAClientcardAdapter extends BaseAdapter {
  private final static String TAG = UAClientcardAdapter.class.getName();

  private LayoutInflater mInflater;

  private Context context;
  /**
   * Each element's class decides its row type: DealVoucherItem, LoyaltyVoucherItem or DealItem.
   */
  private Object[] data;
  private ColorSchemeModel colorSchemeModel;
  private UserModel userModel;
  /**
   * May be null (the four-argument constructor passes null); then purchase clicks do nothing.
   */
  private Handler handler;
  private UALanguage uaLang;

  public UAClientcardAdapter(Context context, Object[] data, ColorSchemeModel colorSchemeModel, UserModel userModel) {
    this(context, data, colorSchemeModel, userModel, null);
  }

  public UAClientcardAdapter(Context context, Object[] data, ColorSchemeModel colorSchemeModel, UserModel userModel, Handler handler) {
    this.context = context;
    this.data = data;
    this.colorSchemeModel = colorSchemeModel;
    this.userModel = userModel;
    this.handler = handler;

    // Fetched once, so labels use the language active at construction.
    this.uaLang = UAModel.getInstance(context).getLanguage();
  }

  //View types, each with its own layout
  private static final int HOME_VOUCHER = 0, LOYALTY_VOUCHER = 1, LOYALTY_DEAL = 2;

  @Override
  public int getViewTypeCount() {
    // ListView only hands back a convertView of the same type as the row being drawn, which is why
    // the reuse branch can read the holder with the same layout-id tag key.
    return 3; //one for each type
  }

  public int getCount() {
    return data.length;
  }

  public Object getItem(int position) {
    return data[position];
  }

  public long getItemId(int position) {
    // Ids are just positions, so they do not follow an item if the array order changes.
    return position;
  }

  @Override
  @SuppressLint("InflateParams")
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = null;
    final int type = getItemViewType(position);
    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    if(convertView == null) {    //We need to inflate and init a new View

      switch(type){

        case HOME_VOUCHER://Voucher home item

          UALogger.log(TAG, "(NULL) HOME_VOUCHER: " + position);

          // With a null parent the layout's root LayoutParams are not generated from the list; the
          // SuppressLint annotation silences the lint warning about that.
          v = mInflater.inflate(R.layout.cc_voucher_deal_list_item_alt, null);

          //Create the viewholder
          holder = new ClientcardHolder(HOME_VOUCHER, v);

          //Make the holder stick
          v.setTag(R.layout.cc_voucher_deal_list_item_alt, holder);

          // Must come after the holder field is assigned, because the init methods read that field
          // instead of taking the holder as an argument.
          initHomeVoucher(position);
          break;

        case LOYALTY_VOUCHER:

          UALogger.log(TAG, "(NULL) LOYALTY_VOUCHER: " + position);

          v = mInflater.inflate(R.layout.cc_voucher_loyalty_list_item, null);

          //Create the viewholder
          holder = new ClientcardHolder(LOYALTY_VOUCHER, v);

          //Make the holder stick
          v.setTag(R.layout.cc_voucher_loyalty_list_item, holder);

          initLoyaltyVoucher(position);
          break;

        case LOYALTY_DEAL:

          UALogger.log(TAG, "(NULL) LOYALTY_DEAL: " + position);

          v = mInflater.inflate(R.layout.deal_list_item, null);

          //Create the viewholder
          holder = new ClientcardHolder(LOYALTY_DEAL, v);

          //Make the holder stick
          v.setTag(R.layout.deal_list_item, holder);

          initLoyaltyDeal(position);
          break;

        default:
          break;
      }

    } else {                     //We can reuse an existing view
      // The recycled view has the same type, so its tag under this type's layout id is the holder
      // created when it was first inflated.
      v = convertView;

      switch(type){

        case HOME_VOUCHER://Voucher item

          UALogger.log(TAG, "HOME_DEAL: " + position);

          //Now get the viewholder
          holder = (ClientcardHolder)v.getTag(R.layout.cc_voucher_deal_list_item_alt);

          initHomeVoucher(position);
          break;

        case LOYALTY_VOUCHER:

          UALogger.log(TAG, "LOYALTY_VOUCHER: " + position);

          //Now get the viewholder
          holder = (ClientcardHolder)v.getTag(R.layout.cc_voucher_loyalty_list_item);

          initLoyaltyVoucher(position);
          break;

        case LOYALTY_DEAL://LoyaltyItem

          UALogger.log(TAG, "LOYALTY_DEAL: " + position);

          //Now get the viewholder
          holder = (ClientcardHolder)v.getTag(R.layout.deal_list_item);

          initLoyaltyDeal(position);
          break;

        default:
          break;
      }
    }

    return v;
  }

  public void clear() {
    this.data = null;
  }

  /**
   * One shared holder: getView writes it and the init method called right after reads it, so it is
   * only meaningful between those two steps.
   */
  private ClientcardHolder holder;

  /**
   * Caches child view lookups per row; only the fields for the row's own type are assigned, the
   * rest stay null.
   */
  private class ClientcardHolder {

    public RelativeLayout rootLayout;

    //Global
    public Impact credits;
    public UATextView title, expirationDate, expirationDateTag, creditsTag;
    public View creditsLayout;
    public ImageView creditsImage;

    //Home
    public RoundedImageView image;

    //Deal
    public UAButton purchaseButton;

    //Vouchers
    public RelativeLayout barcodeWrapper, purchaseLayout;
    public ImageView barcode;

    /**
     * Exactly one attach method runs; for example a HOME_VOUCHER holder leaves credits, creditsTag
     * and purchaseButton null.
     */
    public ClientcardHolder(int type, View view){

      //HOME_VOUCHER
      if(type == HOME_VOUCHER)AttachHomeToLayout(view);
      //LOYALTY_VOUCHER
      if(type == LOYALTY_VOUCHER)AttachLoyaltyToLayout(view);
      //LOYALTY_DEAL
      if(type == LOYALTY_DEAL)AttachDealToLayout(view);

    }

    /**
     * Home rows have an image and barcode but no credits badge.
     */
    private void AttachHomeToLayout(View view){
      rootLayout = (RelativeLayout)view.findViewById(R.id.vli_home_layout);

      image = (RoundedImageView)view.findViewById(R.id.vli_home_image);
      barcodeWrapper = (RelativeLayout)view.findViewById(R.id.vli_home_barcodeWrapper);
      barcode = (ImageView)view.findViewById(R.id.vli_home_barcode);
      title = (UATextView)view.findViewById(R.id.vli_home_title);
      expirationDateTag = (UATextView)view.findViewById(R.id.vli_home_expTag);
      expirationDate = (UATextView)view.findViewById(R.id.vli_home_exp);
    }

    /**
     * Loyalty voucher rows have a credits badge and barcode but no image or purchase button.
     */
    private void AttachLoyaltyToLayout(View view){
      rootLayout = (RelativeLayout)view.findViewById(R.id.vli_loyalty_layout);

      creditsLayout = view.findViewById(R.id.vli_deal_creditsBadge_overlay);
      creditsImage = (ImageView)view.findViewById(R.id.vli_deal_creditsBadge_image);
      barcodeWrapper = (RelativeLayout)view.findViewById(R.id.vli_loyalty_barcodeWrapper);
      barcode = (ImageView)view.findViewById(R.id.vli_loyalty_barcode);
      creditsTag = (UATextView)view.findViewById(R.id.vli_loyalty_creditsTag);
      credits = (Impact)view.findViewById(R.id.vli_loyalty_credits);
      title = (UATextView)view.findViewById(R.id.vli_loyalty_title);
      expirationDateTag = (UATextView)view.findViewById(R.id.vli_loyalty_expTag);
      expirationDate = (UATextView)view.findViewById(R.id.vli_loyalty_exp);
    }

    /**
     * Deal rows have a purchase button but no barcode.
     */
    private void AttachDealToLayout(View view){
      rootLayout = (RelativeLayout)view.findViewById(R.id.dli_deal_layout);

      creditsLayout = view.findViewById(R.id.dli_deal_creditsBadge_overlay);
      creditsImage = (ImageView)view.findViewById(R.id.dli_deal_creditsBadge_image);
      purchaseButton = (UAButton)view.findViewById(R.id.dli_deal_purchaseButton);
      creditsTag = (UATextView)view.findViewById(R.id.dli_deal_creditsTag);
      credits = (Impact)view.findViewById(R.id.dli_deal_credits);
      title = (UATextView)view.findViewById(R.id.dli_deal_title);
      expirationDateTag = (UATextView)view.findViewById(R.id.dli_deal_expTag);
      expirationDate = (UATextView)view.findViewById(R.id.dli_deal_exp);
    }
  }

  /**
   * Precondition: the element at position is a DealVoucherItem, which getItemViewType guarantees
   * when this runs for HOME_VOUCHER.
   */
  private void initHomeVoucher(int position){
    DealVoucherItem i = (DealVoucherItem)data[position];

    //Image
    Picasso.with(context)
      .load(i.getImageThumb())
      .transform(new PicassoTransform.RoundedCornersTransformation(context, 8f))
      .error(R.drawable.image_error)
      .placeholder(R.drawable.image_placeholder)
      .into(holder.image);

    //Title
    holder.title.setText(i.getName());
    holder.title.setTextColor(context.getResources().getColor(R.color.text_primary));

    //Expiration
    holder.expirationDate.setVisibility(View.INVISIBLE);
    // Home vouchers never show an expiration; INVISIBLE keeps the space reserved so the row layout
    // does not shift.
    holder.expirationDateTag.setVisibility(View.INVISIBLE);

    //Barcode
    holder.barcodeWrapper.setVisibility(View.VISIBLE);
    // Visibility is set again on each bind because a recycled row keeps whatever state it was last
    // given.
    Picasso.with(context)
      .load(i.getBarcode())
      .into(holder.barcode);

  }

  private void initLoyaltyVoucher(int position){
    LoyaltyVoucherItem i = (LoyaltyVoucherItem)data[position];

    //Credits badge
    GradientDrawable badgeWrapperDrawable = (GradientDrawable)context.getResources().getDrawable(R.drawable.cc_deal_credits_overlay);
    // Drawables loaded from the same resource share state, so mutate keeps this color change from
    // leaking into other rows using the drawable.
    badgeWrapperDrawable.mutate();
    // A zero-width stroke removes any border defined in the drawable resource.
    badgeWrapperDrawable.setStroke(0, 0);
    badgeWrapperDrawable.setColor(context.getResources().getColor(R.color.black70));
    holder.creditsLayout.setBackgroundDrawable(badgeWrapperDrawable);

    //Image
    Picasso.with(context)
      .load(R.drawable.icon)
      .transform(new PicassoTransform.RoundedCornersTransformation(context, 8f))
      .error(R.drawable.image_error)
      .placeholder(R.drawable.image_placeholder)
      .into(holder.creditsImage);

    //Title
    holder.title.setText(i.getName());
    holder.title.setTextColor(context.getResources().getColor(R.color.text_primary));

    //Expiration
    if(i.getExpiration() != -1){
      holder.expirationDateTag.setText(uaLang.getString(UALanguage.UALang.clientcard_expire_label));
      holder.expirationDateTag.setTextColor(context.getResources().getColor(R.color.text_secondary));
      // The expiration is in seconds; getDate converts it to milliseconds.
      holder.expirationDate.setText(getDate(i.getExpiration()));
      holder.expirationDate.setTextColor(context.getResources().getColor(R.color.text_secondary));
      holder.expirationDate.setVisibility(View.VISIBLE);
      holder.expirationDateTag.setVisibility(View.VISIBLE);
    }else{
      holder.expirationDate.setVisibility(View.INVISIBLE);
      holder.expirationDateTag.setVisibility(View.INVISIBLE);
    }

    //Barcode
    holder.barcodeWrapper.setVisibility(View.VISIBLE);
    Picasso.with(context).load(i.getBarcode()).into(holder.barcode);

    //Credits
    holder.creditsTag.setText(uaLang.getString(UALanguage.UALang.clientcard_label_credits));
    holder.creditsTag.setTextColor(context.getResources().getColor(R.color.white));
    // Zero-padded to three digits, e.g. 7 shows as 007.
    holder.credits.setText(formulateCredits(i.getCredits()));
    holder.credits.setTextColor(context.getResources().getColor(R.color.white));

  }

  /**
   * Same badge, image, title, expiration and credits steps as the loyalty voucher, plus a purchase
   * button whose look and click result depend on the user's credit balance.
   */
  private void initLoyaltyDeal(final int position){
    DealItem i = (DealItem)data[position];
    UALogger.log(TAG, "initLoyaltyDeal position: " + position + ", name: " + i.getName());

    //Credits badge
    GradientDrawable badgeWrapperDrawable = (GradientDrawable)context.getResources().getDrawable(R.drawable.cc_deal_credits_overlay);
    badgeWrapperDrawable.mutate();
    badgeWrapperDrawable.setStroke(0, 0);
    badgeWrapperDrawable.setColor(context.getResources().getColor(R.color.black70));
    holder.creditsLayout.setBackgroundDrawable(badgeWrapperDrawable);

    //Image
    Picasso.with(context)
      .load(R.drawable.icon)
      .transform(new PicassoTransform.RoundedCornersTransformation(context, 8f))
      .error(R.drawable.image_error)
      .placeholder(R.drawable.image_placeholder)
      .into(holder.creditsImage);

    //Title
    holder.title.setText(i.getName());
    holder.title.setTextColor(context.getResources().getColor(R.color.text_primary));

    //Expiration
    if(i.getEnd() != -1){
      holder.expirationDateTag.setText(uaLang.getString(UALanguage.UALang.clientcard_expire_label));
      holder.expirationDateTag.setTextColor(context.getResources().getColor(R.color.text_secondary));
      holder.expirationDate.setText(getDate(i.getEnd()));
      holder.expirationDate.setTextColor(context.getResources().getColor(R.color.text_secondary));
      holder.expirationDate.setVisibility(View.VISIBLE);
      holder.expirationDateTag.setVisibility(View.VISIBLE);
    }else{
      holder.expirationDate.setVisibility(View.INVISIBLE);
      holder.expirationDateTag.setVisibility(View.INVISIBLE);
    }

    //Credits
    holder.creditsTag.setText(uaLang.getString(UALanguage.UALang.clientcard_label_credits));
    holder.creditsTag.setTextColor(context.getResources().getColor(R.color.white));
    holder.credits.setText(formulateCredits(i.getCredits()));
    holder.credits.setTextColor(context.getResources().getColor(R.color.white));

    //Button
    holder.purchaseButton.setText(uaLang.getString(UALanguage.UALang.clientcard_voucher_button_purchase));
    // Example: a user with 50 credits and a deal costing 80 gets a row dimmed to 0.4 alpha, and a
    // click sends arg1 = -1; with 100 credits the row is fully opaque and a click sends the row
    // position.
    if(userModel.getCredits() < i.getCredits()) {//Can't buy the thing
      holder.purchaseButton.setAlpha(0.4f);
      holder.title.setAlpha(0.4f);
      holder.expirationDate.setAlpha(0.4f);
      holder.expirationDateTag.setAlpha(0.4f);
      // A new listener is set on every bind, so a recycled row never keeps the previous item's
      // position.
      holder.purchaseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (handler != null) {
            Message msg = new Message();
            // -1 can never be a row position, so the handler can tell "not enough credits" apart
            // from a purchase request.
            msg.arg1 = -1;
            // dispatchMessage handles the message right away on the calling (UI) thread rather
            // than queuing it.
            handler.dispatchMessage(msg);
          }
        }
      });
    }else if(userModel.getCredits() >= i.getCredits()){//Enough credits to buy something
      holder.purchaseButton.setAlpha(1.0f);
      holder.title.setAlpha(1.0f);
      holder.expirationDate.setAlpha(1.0f);
      holder.expirationDateTag.setAlpha(1.0f);
      holder.purchaseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (handler != null) {
            Message msg = new Message();
            // position is captured by the listener, which is why the parameter is final.
            msg.arg1 = position;
            handler.dispatchMessage(msg);
          }
        }
      });
    }

  }

  @Override
  public int getItemViewType(int position){
    // The instanceof checks run in this order; an element matching none of the three classes gives
    // -1.
    return (data[position] instanceof DealVoucherItem)  ? HOME_VOUCHER : ((data[position] instanceof LoyaltyVoucherItem) ? LOYALTY_VOUCHER : ((data[position] instanceof DealItem)? LOYALTY_DEAL : -1));
  }

  /**
   * Pads to at least three digits: 5 gives 005, 42 gives 042, 123 stays 123.
   */
  private String formulateCredits(int credits){
    String creditsResult;
    if(credits < 10){
      creditsResult = "00" + credits;
    }else if(credits >= 10 && credits < 100){
      creditsResult = "0" + credits;
    }else{
      creditsResult = credits + "";
    }
    return creditsResult;
  }

  private String getDate(long timestamp){
    // Multiplying a long keeps large second values from overflowing; e.g. 86400 becomes one day
    // after the epoch.
    Date date = new Date(timestamp * 1000);
    // A new formatter is built per call and formats day-month-year in the device's default zone.
    SimpleDateFormat sdf =new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    sdf.setTimeZone(TimeZone.getDefault());
    return sdf.format(date);
  }

}
