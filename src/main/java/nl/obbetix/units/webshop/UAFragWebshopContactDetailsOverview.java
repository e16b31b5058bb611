/*
 * Shows a webshop order summary and posts the order when the user confirms. onCreateView parses
 * the order JSON passed in the "links" argument into its delivery, payment and items parts. It
 * reads the contact details from them, computes delivery and payment fees from the shop model,
 * fills the layout and wires the order button. A tap clears a delivery time that has passed, turns
 * each item's options into plain values, adds a fee object to the payment part and posts the whole
 * JSON. A Handler then opens the transaction end view or the payment webview, or goes back two
 * screens on a stock error. The parsed state lives in fields shared by these steps, so
 * getJsonObject must run before getInfo, and setOrderList before setVerificationView and before
 * any post.
 */
package nl.obbetix.units.webshop;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.UACurrency;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAFragWebshopContactDetailsOverview extends Unit {
	private static final String TAG = "FragShippingDetailsForm.class";
	private static final String ORDER_TAG = "order";
	private static final String PAYMENT_TAG = "payment";
	private static final String DELIVERY_TAG = "delivery";
	private static final String ITEMS_TAG = "items";
	private static final String URL_REDIRECT_TAG = "redirect_url";
	private static final String URL_PAYMENT_TAG = "payment_url";
	private static final String DISCOUNT_COUPON_TAG = "coupon";
	private static final String REMARKS_TAG = "comments";
	private static final String METHOD_TAG = "method";
	private static final String ADDITIONAL_COSTS_TAG = "additionalcosts";
	private static final String DELIVERY_FEE_TAG = "delivery_fee";
	private static final String METHOD_FEE_TAG = "method_fee";
	private static final String DELIVERY_TIME_TAG = "time";
	private static final String UID_TAG = "uid";
	private static final String OPTION_TAG = "option";
	private static final String OPTIONS_TAG = "options";
	private String firstname;
	private String lastname;
	private String email;
	private String telephone;
	private String street;
	private String postalcode;
	private String city;
	private String country;
	private String remarks;
	private String deliveryTime;
	private String paymentOption;
	private String discountCoupon;
	private UATextView nameVerify;
	private UATextView emailVerify;
	private UATextView telephoneVerify;
	private UATextView shippingStreetVerify;
	private UATextView shippingPostcodeVerify;
	private UATextView shippingCountryVerify;
	private UATextView deliveryTimeVerify;
	private UATextView deliveryTimeVerifyValue;
	private UATextView paymentOptionVerify;
	private UATextView discountCouponVerify;
	private UATextView discountCouponVerifyValue;
	private UATextView additionalCostsVerify;
	private UATextView deliveryFeeVerify;
	private UATextView deliveryFeeAmountVerify;
	private UATextView paymentFeeVerify;
	private UATextView paymentFeeAmountVerify;
	private UATextView paymentOptionVerifyValue;
	private UATextView orderHeader;
	private UATextView totalPrice;
	private UATextView remarksVerify;
	private UATextView remarksVerifyValue;
	private Bundle bundle;
	private String order;
	private String orderPrice;
	private String deliveryFeeFinal;
	private String paymentFee;
	private String orderPriceTotal;
	private String redirUrl;
	private String payUrl;
	private String paymentUid;
	/**
	 * The parsed order JSON. It is both shown and posted, and convertOptions, setAdditionalCost
	 * and setOrderList change it in place before it is sent.
	 */
	private JSONObject topLevelObj;
	private JSONObject paymentObj;
	private JSONObject deliveryObj;
	private JSONArray itemsArray;
	/**
	 * Stays -1 when the order asks for delivery as soon as possible; otherwise it holds the chosen
	 * delivery time in seconds, as read by getInfo.
	 */
	private Long deliveryTimestamp = (long) -1;
	private UAModelShoppingCart cart;
	private UAModelWebshop webshopModel;
	private UAModelShopData shopModel;
	private String orderLabel;
	/**
	 * True from just before the order request until the handler receives a reply, so taps in
	 * between post nothing.
	 */
	private boolean orderPosting;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retrieve Unit model
		try {
			// The unit model is used when it is a webshop model; otherwise the manager's model of
			// type "webshop" is used.
			webshopModel = (UAModelWebshop) getUnitModel();
		} catch (ClassCastException e) {
			// Not a webshop model, try to find an instance from the unit model manager
			webshopModel = (UAModelWebshop) getUnitModelManager().getUnitModelByType("webshop");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		rootView = inflater.inflate(R.layout.webshop_shipping_details_verification, container, false);

		setNavigationParams();
		((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
			@Override
			public void doBack()
			{
				backPressed();
			}
		});

		// Retrieve Shop model
		shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());
		// When booked something go to transaction end view
		checkTransactionFlag();

		setUnitTitle(getLanguageString(UALang.catalog_order_overview_title_label));
		setBackgroundColour(Color.WHITE);
		// The cart is looked up by the webshop uid and must be set before setOrderList, which
		// parses its price.
		cart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
		// Order matters: the JSON must be parsed before getInfo reads from it, and the views must
		// be found before anything is written to them.
		getJsonObject();
		getInfo();
		// get textviews and set value
		getVerificationView();
		// setOrderList computes orderPriceTotal, deliveryFeeFinal and paymentFee, which
		// setVerificationView then displays.
		setOrderList();
		setOrderButton();
		setVerificationView();
		setFormHeaders();

		return rootView;

	}

	@Override
	protected void initUnit()
	{
	}

	/**
	 * The flag is set to 1 in handlePaymentRequest when an order completes without a payment step;
	 * finding it set replaces this screen with the webshop root.
	 */
	private void checkTransactionFlag()
	{
		// Check if the flag is set, of so, navigate to the webshop root
		if (shopModel != null && shopModel.getTransactionFlag() == 1) {
			navigateWithNewPrimary(new UAFragWebshop(), null, true);
		}
	}

	private void setFormHeaders()
	{
		UATextView header = (UATextView) rootView.findViewById(R.id.webshop_overview_header);
		header.setText(getLanguageString(UALang.catalog_order_overview_title_label));

		UATextView personal = (UATextView) rootView.findViewById(R.id.webshop_verify_info_header);
		personal.setText(getLanguageString(UALang.catalog_order_label_information));
		personal.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
	}

	private void setOrderButton()
	{
		// The confirm button runs the whole post sequence; orderPosting keeps repeated taps from
		// stacking requests.
		UAButton agreed = (UAButton) rootView.findViewById(R.id.webshop_form_order_button);
		agreed.setTextColor(getResources().getColor(R.color.white));
		agreed.setText(getLanguageString(UALang.catalog_order_confirm_alert_order_button_confirm));
		agreed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// A tap while an order is being posted posts no second order.
				if (orderPosting) {
					return;
				}
				try {
					// The timestamp is in seconds, so 3600 becomes 3,600,000 ms. If the chosen
					// time has passed while the screen was open, the posted time becomes -1, the
					// value getInfo reads as "as soon as possible". The shown text is left as it
					// was.
					if (deliveryTimestamp != -1) {
						// delivery timestamp is in seconds
						Date targetDate = new Date(deliveryTimestamp * 1000);
						Date currentDate = new Date(System.currentTimeMillis());
						if (targetDate.before(currentDate))
							deliveryObj.put(DELIVERY_TIME_TAG, -1);
					}
					handlePaymentRequest();
				} catch (JSONException e) {
					UALogger.logException(TAG, e);
				}
			}
		});
	}

	/**
	 * The Handler is created on the click's thread, so the reply callback runs there and can
	 * navigate. The JSON is changed before the post: convertOptions first, then setAdditionalCost.
	 */
	private void handlePaymentRequest() throws JSONException
	{
		// determine what to do for next view
		Handler paymentHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg)
			{
				// Cleared first so that every reply, success or error, lets the button post again.
				orderPosting = false;

				// arg1 1 carries the response JSON in obj; arg1 0 carries an ApiRequest.ApiError.
				if (msg.arg1 == 1) {
					JSONObject respObj = ((JSONObject) msg.obj);
					try {
						// All three values come from the "order" object of the response.
						redirUrl = respObj.getJSONObject(ORDER_TAG).getString(URL_REDIRECT_TAG);
						payUrl = respObj.getJSONObject(ORDER_TAG).getString(URL_PAYMENT_TAG);
						paymentUid = respObj.getJSONObject(ORDER_TAG).getString(UID_TAG);
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}

					// When both URLs come back as JSON null, getString reads them as the text
					// "null", meaning no payment step follows.
					Bundle b = new Bundle();

					// controleer of alles oke is gegaan
					if (redirUrl.equals("null") && payUrl.equals("null")) {
						// gelijk naar transaction_end view
						b.putString("message", getLanguageString(UALang.catalog_order_confirmation_payment_success_title) + "\n" + getLanguageString(UALang.catalog_order_confirmation_payment_success_text));
						// Marks the transaction done, so a later return to this screen goes to the
						// shop root through checkTransactionFlag.
						shopModel.setTransactionFlag(1);
						navigateTo(new UAFragWebshopTransactionEnd(), b, true, true);
					} else { // when there is an url go to webview
						// The webview gets the payment URL, the redirect URL and the payment uid
						// under these keys.
						b.putString("pay_url", payUrl);
						b.putString("redirect_url", redirUrl);
						b.putString("payment_uid", paymentUid);
						navigateTo(new UAFragWebshopPaymentWebview(), b, true, true);
					}
				} else if (msg.arg1 == 0) {
					ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
					// The error key is looked up as a language key to get the alert text.
					String outOfStockKey = error.getKey();
					// show alert box
					UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_title), getLanguageString(outOfStockKey), getLanguageString(UALang.catalog_order_no_stock_alert_button_yes), null);
					// update cart with outofstcoks in dataArray
					JSONArray errorArray = error.getDataArray(); // when error
					// The cart records which items are out of stock from the error's data array
					// before leaving this screen.
					cart.setOutOfStocks(errorArray);
					// Two pops leave both this overview and the screen before it.
					getFragmentManager().popBackStack(); // go back two views
					getFragmentManager().popBackStack();
				}
				// Returning false lets the Handler's own handleMessage run too.
				return false;
			}
		});


		// voeg link bij base uid van winkel en post naar json
		StringBuilder url = new StringBuilder();
		// The URL is base API URL + add-order path + shop uid, joined with no separators, so the
		// resource strings must carry any slashes.
		url.append(getString(R.string.base_api_url));
		url.append(getString(R.string.webshop_add_order));
		url.append(shopModel.getShopUid());


		// fix options
		convertOptions();

		// add additional costs
		setAdditionalCost();

		UALogger.log("TAG", url.toString(), Log.VERBOSE);
		UALogger.log("TAG", topLevelObj.toString(), Log.VERBOSE);
		// Set just before the request so a tap during the call returns early.
		orderPosting = true;
		// The reply reaches paymentHandler; the arguments true and "basic" are passed to
		// ApiRequest as they are.
		ApiRequest.makeRequestForResponse(true, url.toString(), this.getActivity(), topLevelObj, "basic", paymentHandler);
	}

	/**
	 * Every ID must exist in the inflated layout for the later setText calls to work.
	 */
	private void getVerificationView()
	{

		nameVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_name);
		emailVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_email);
		telephoneVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_telephone);
		shippingStreetVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_street);
		shippingPostcodeVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_postcode);
		shippingCountryVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_country);
		deliveryTimeVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_deliverytime);
		paymentOptionVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_payment);
		paymentOptionVerifyValue = (UATextView) rootView.findViewById(R.id.webshop_verify_payment_value);
		orderHeader = (UATextView) rootView.findViewById(R.id.webshop_verify_order);
		totalPrice = (UATextView) rootView.findViewById(R.id.webshop_verify_orderlist_total_price);
		remarksVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_remarks);
		remarksVerifyValue = (UATextView) rootView.findViewById(R.id.webshop_verify_remarks_value);
		discountCouponVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_coupon);
		discountCouponVerifyValue = (UATextView) rootView.findViewById(R.id.webshop_verify_coupon_value);
		additionalCostsVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_additional_header);
		deliveryFeeVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_delivery_fee);
		deliveryFeeAmountVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_delivery_fee_amount);
		paymentFeeVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_payment_fee);
		paymentFeeAmountVerify = (UATextView) rootView.findViewById(R.id.webshop_verify_payment_fee_amount);
		deliveryTimeVerifyValue = (UATextView) rootView.findViewById(R.id.webshop_verify_deliverytime_value);

	}

	private void setVerificationView()
	{
		nameVerify.setText(firstname + " " + lastname);
		emailVerify.setText(email);
		telephoneVerify.setText(telephone);
		shippingStreetVerify.setText(street);
		shippingPostcodeVerify.setText(postalcode + " " + city);
		shippingCountryVerify.setText(country);

		orderLabel = getLanguageString(UALang.catalog_order_contactdetails_order_title);
		orderHeader.setText("\n" + orderLabel + ": ");
		orderHeader.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
		// orderPriceTotal already includes the "total" label and the formatted amount.
		totalPrice.setText(orderPriceTotal);
		remarksVerify.setText(getLanguageString(UALang.catalog_order_contactdetails_label_remarks)+ ": ");
		remarksVerifyValue.setText(remarks);

		discountCouponVerify.setText(getLanguageString(UALang.catalog_order_contactdetails_label_discount) + ": ");
		discountCouponVerifyValue.setText(discountCoupon);

		deliveryTimeVerify.setText(getLanguageString(UALang.catalog_order_overview_deliverytime_label) + ": ");
		deliveryTimeVerifyValue.setText(deliveryTime);
		paymentOptionVerify.setText(getLanguageString(UALang.catalog_order_overview_payment_label)+ ": ");
		paymentOptionVerifyValue.setText(paymentOption);

		additionalCostsVerify.setText(getLanguageString(UALang.catalog_order_overview_additional_costs));
		deliveryFeeVerify.setText("\t+" +getLanguageString(UALang.catalog_order_shop_delivery_fee));
		paymentFeeVerify.setText("\t+" + getLanguageString(UALang.catalog_order_overview_payment_costs));
		deliveryFeeVerify.setTextColor(getResources().getColor(R.color.dark_grey));
		deliveryFeeVerify.setTextSize(12);
		// deliveryFeeFinal is a dot-decimal string such as "2.50", formatted for display by
		// UACurrency.
		deliveryFeeAmountVerify.setText(UACurrency.getFormattedCurrency(getActivity(),deliveryFeeFinal));
		deliveryFeeAmountVerify.setTextColor(getResources().getColor(R.color.dark_grey));
		deliveryFeeAmountVerify.setTextSize(12);

		paymentFeeVerify.setTextColor(getResources().getColor(R.color.dark_grey));
		paymentFeeVerify.setTextSize(12);
		// A method without a listed fee shows 0.00 (see setOrderList).
		if (!paymentFee.isEmpty()) {
			paymentFeeAmountVerify.setText(UACurrency.getFormattedCurrency(getActivity(),paymentFee));
		}
		paymentFeeAmountVerify.setTextColor(getResources().getColor(R.color.dark_grey));
		paymentFeeAmountVerify.setTextSize(12);
	}

	private void getJsonObject()
	{
		// The "links" argument holds the order JSON. Without it, the empty default fails to parse,
		// the exception is logged and the JSON fields stay null.
		bundle = getArguments();

		try {
			topLevelObj = new JSONObject(bundle.getString("links", ""));
			deliveryObj = topLevelObj.getJSONObject(DELIVERY_TAG);
			paymentObj = topLevelObj.getJSONObject(PAYMENT_TAG);
			itemsArray = topLevelObj.getJSONArray(ITEMS_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);

		}

	}

	/**
	 * Copies the delivery and payment values into display strings. Empty coupon or remarks are
	 * shown as "-", while the JSON keeps the empty value.
	 */
	private void getInfo()
	{
		try {
			firstname = deliveryObj.getString(UserModel.UserDetail.FIRST_NAME.key());
			lastname = deliveryObj.getString(UserModel.UserDetail.LAST_NAME.key());
			email = deliveryObj.getString(UserModel.UserDetail.EMAIL.key());
			telephone = deliveryObj.getString(UserModel.UserDetail.PHONE.key());
			street = deliveryObj.getString(UserModel.UserDetail.ADDRESS.key());
			postalcode = deliveryObj.getString(UserModel.UserDetail.POSTALCODE.key());
			city = deliveryObj.getString(UserModel.UserDetail.CITY.key());
			country = deliveryObj.getString(UserModel.UserDetail.COUNTRY.key());
			paymentOption = paymentObj.getString(METHOD_TAG);

			if (paymentObj.getString(DISCOUNT_COUPON_TAG).equals(""))
				discountCoupon = "-";
			else
				discountCoupon = paymentObj.getString(DISCOUNT_COUPON_TAG);

			if (deliveryObj.getString(REMARKS_TAG).equals(""))
				remarks = "-";
			else
				remarks = deliveryObj.getString(REMARKS_TAG);

			// A time of -1 means "as soon as possible"; any other value is seconds, shown as
			// hour:minute, a tab, then day and short month in the default locale.
			if (deliveryObj.getInt(DELIVERY_TIME_TAG) == -1) {
				deliveryTime = getLanguageString(UALang.catalog_order_contactdetails_label_deliverytime_asap);
			} else {
				deliveryTimestamp = deliveryObj.getLong(DELIVERY_TIME_TAG);
				Date date = new Date(deliveryTimestamp * 1000);
				deliveryTime = new SimpleDateFormat("HH:mm \t dd MMM").format(date);
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}

	/**
	 * Builds one row per item, with its options below it, and computes the fee strings and the
	 * total used by setVerificationView and setAdditionalCost.
	 */
	private void setOrderList()
	{
		LinearLayout orderlist = (LinearLayout) rootView.findViewById(R.id.webshop_verify_orderlist_wrapper);
		order = "";
		orderPrice = "";
		orderPriceTotal = "";

		// The cart price may use a decimal comma: "12,50" becomes 12.5 before the shop computes
		// the delivery fee.
		double cartAmount = Double.parseDouble(cart.getPrice().replace(",", "."));
		double deliveryFee = shopModel.calculateDeliveryFee(cartAmount);

		// round
		deliveryFeeFinal = new DecimalFormat("0.00").format(deliveryFee).replace(",", ".");

		// get payment fee
		JSONObject paymentFees = shopModel.getPaymentFees();
		// Without a fee listed for the chosen payment method, the fee is 0.00.
		paymentFee = "0.00";
		// Fees are keyed by payment method name; isNull is true for a missing key or a JSON null.
		// Either way the fee stays "0.00".
		if (!paymentFees.isNull(paymentOption)) {
			try {
				// DecimalFormat follows the default locale and may write "1,50"; the replace turns
				// it into "1.50" so the value parses and posts the same everywhere.
				String listedFee = paymentFees.getString(paymentOption);

				// round
				paymentFee = new DecimalFormat("0.00").format(Double.parseDouble(listedFee)).replace(",", ".");
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}

		try {
			JSONArray itemsArray = topLevelObj.getJSONArray(ITEMS_TAG);
			// The total is the payment amount plus the payment fee plus the delivery fee, for
			// example 20.00 + 0.35 + 2.50 = 22.85.
			double orderTotalAmount = Double.parseDouble(paymentObj.getString("amount")) + Double.parseDouble(paymentFee.replace(",", ".")) + Double.parseDouble(deliveryFeeFinal.replace(",", "."));
			orderPriceTotal = getLanguageString(UALang.catalog_order_label_price_total) + " " + UACurrency.getFormattedCurrency(getActivity(),orderTotalAmount);

			for (int i = 0; i < itemsArray.length(); i++) {
				JSONObject item = itemsArray.getJSONObject(i);

				RelativeLayout orderlistLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.webshop_shipping_overview_item, null);
				LinearLayout orderlistOptions = (LinearLayout) orderlistLayout.findViewById(R.id.webshop_verify_option_wrapper);
				UATextView itemText = (UATextView) orderlistLayout.findViewById(R.id.webshop_verify_orderlist_item);
				UATextView itemVariation = (UATextView) orderlistLayout.findViewById(R.id.webshop_verify_orderlist_variation);
				UATextView itemPrice = (UATextView) orderlistLayout.findViewById(R.id.webshop_verify_orderlist_price);

				// order and orderPrice are reused as scratch text for each row and option.
				order = item.getString("name");

				// get correct price
				orderPrice = UACurrency.getFormattedCurrency(getActivity(),item.getString("price"));

				itemText.setText(order);
				itemPrice.setText(orderPrice);

				// show variations, then remove them from object
				if (item.getString("variation_names") != null) {
					itemVariation.setVisibility(View.VISIBLE);
					itemVariation.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.ITALIC);
					itemVariation.setText(item.getString("variation_names"));
					itemVariation.setTextSize(12);
					itemVariation.setTextColor(getResources().getColor(R.color.dark_grey));
					// variation_names is removed from the item inside topLevelObj, so it is shown
					// but not posted.
					item.remove("variation_names");
				}

				// Here options are still objects with "name" and "price"; convertOptions changes
				// them only at post time.
				JSONArray options = item.getJSONArray("options");

				if (options.length() > 0)
					orderlistOptions.setVisibility(View.VISIBLE);

				for (int j = 0; j < options.length(); j++) {
					JSONObject option = options.getJSONObject(j);
					RelativeLayout orderlistOptionsLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.webshop_shipping_overview_item_option, null);
					UATextView optionText = (UATextView) orderlistOptionsLayout.findViewById(R.id.webshop_verify_orderlist_option);
					UATextView optionPrice = (UATextView) orderlistOptionsLayout.findViewById(R.id.webshop_verify_orderlist_option_price);

					optionText.setTextSize(12);
					optionPrice.setTextSize(12);
					optionText.setTextColor(getResources().getColor(R.color.dark_grey));
					optionPrice.setTextColor(getResources().getColor(R.color.dark_grey));

					order = "\t+ " + option.getString("name");
					// Option prices are built from the currency resource plus the price with its
					// dot turned to a comma, for example "0.50" → "0,50" after the prefix, not
					// through UACurrency.
					orderPrice = getResources().getString(R.string.currency) + option.getString("price").replace(".", ",");

					optionText.setText(order);
					optionPrice.setText(orderPrice);
					orderlistOptions.addView(orderlistOptionsLayout);
				}
				orderlist.addView(orderlistLayout);
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}

	/**
	 * Adds {"method_fee": paymentFee, "delivery_fee": deliveryFeeFinal} to the payment part as
	 * "additionalcosts"; a repeat post replaces it through put.
	 */
	private void setAdditionalCost()
	{
		try {
			JSONObject additionalCosts = new JSONObject();
			additionalCosts.put(METHOD_FEE_TAG, paymentFee);
			additionalCosts.put(DELIVERY_FEE_TAG, deliveryFeeFinal);

			paymentObj.put(ADDITIONAL_COSTS_TAG, additionalCosts);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}

	/**
	 * Each item's options become the value of their "option" field, so [{"option":"x", …}] is
	 * posted as ["x"]. Because topLevelObj is changed in place, a later post may find options
	 * already converted.
	 */
	private void convertOptions()
	{
		for (int i = 0; i < itemsArray.length(); i++) {
			JSONObject item = new JSONObject();
			JSONArray options = new JSONArray();
			JSONArray newOptions = new JSONArray();
			try {
				// If this read fails, item and options keep the fresh empty values, so no option
				// is copied and the update touches only that detached object.
				item = itemsArray.getJSONObject(i);
				options = item.getJSONArray(OPTIONS_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}

			for (int j = 0; j < options.length(); j++) {
				try {
					// An option converted by an earlier post is kept as it is.
					newOptions.put(options.get(j) instanceof JSONObject ? options.getJSONObject(j).getString(OPTION_TAG) : options.get(j));
				} catch (JSONException e) {
					UALogger.logException(TAG, e);
				}
			}
			// Remove then put swaps the option list for the converted array on the same item.
			item.remove(OPTIONS_TAG);
			try {
				item.put(OPTIONS_TAG, newOptions);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
	}

}
