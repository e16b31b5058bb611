/*
 * Collects a webshop customer's contact, shipping, delivery-time and payment details on one form,
 * then hands a finished order JSON to the overview screen. onCreateView looks up the shop data and
 * cart by the webshop model's uid and builds labels, spinners and edit fields in a fixed order.
 * Fields are prefilled from a temp_user argument, or else from the user model and the cart's
 * shipping address. The order button validates personal input, then shipping input, and compares
 * the entries with the stored user model, optionally saving or registering the user. It then packs
 * items, delivery and payment into a bundle for the overview. A client code can instead be
 * submitted to migrate an existing customer, after which the form reopens itself.
 */
package nl.obbetix.units.webshop;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAEditText;
import nl.obbetix.custom.UASpinnerSelector;
import nl.obbetix.custom.UATextView;
import nl.obbetix.geocoder.UAAddress;
import nl.obbetix.helpers.AlertDialogHelper;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiRequest.ApiError;
import nl.obbetix.helpers.UACurrency;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserModel.UserDetail;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;
import nl.obbetix.units.clientcard.UAModelClientcard;
import nl.obbetix.units.webshop.ManagerItemOptions.Option;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAFragWebshopContactDetailsForm extends Unit {
	
	private static final String TAG = "FragShippingDetailsForm.class";
	/**
	 * JSON keys shared by the activation response, the tempUser argument and the outgoing order
	 * JSON; USER_TAG keys the user object when reading and the user uid when writing the order.
	 */
	private static final String USER_TAG = "user";
	private static final String DELIVERY_TAG = "delivery";
	private static final String NAME_TAG = "name";
	private static final String REMARKS_TAG = "comments";
	/**
	 * Argument key holding a JSON string with "user" and "delivery" objects that the set*Edit
	 * methods use to prefill the form.
	 */
	protected static final String TEMP_USER = "temp_user";
	/**
	 * Bundle key under which createOrderJson stores the order JSON string for the overview
	 * fragment.
	 */
	public static final String ORDER_INFO_TAG = "links";
	private static final String PAYMENT_TAG = "payment";
	private static final String ITEMS_TAG = "items";
	private static final String METHOD_TAG = "method";
	private static final String DISCOUNT_COUPON_TAG = "coupon";
	private static final String OPTIONS_TAG = "options";
	private static final String OPTION_TAG = "option";
	private static final String VARIATION_NAMES_TAG = "variation_names";
	private static final String PRICE_TAG = "price";
	private static final String DELIVERY_TIME_TAG = "time";
	private static final String SUCCESS_TAG = "success";
	private UAEditText nameEdit;
	private UAEditText surnameEdit;
	private UAEditText emailEdit;
	private UAEditText telephoneEdit;
	private UAEditText shippingPostcode;
	private UAEditText shippingCity;
	private UAEditText shippingHousenumber;
	private UAEditText shippingCountry;
	private UAEditText shippingStreet;
	private String nameLabel;
	private String surnameLabel;
	private String emailLabel;
	private String telephoneLabel;
	private String streetLabel;
	private String postcodeLabel;
	private String housenumberLabel;
	private String cityLabel;
	private String countryLabel;
	private String remarksLabel;
	private String discountCouponLabel;
	/**
	 * Spinner positions are 0 for the placeholder, 1 for ASAP, then one entry per future delivery
	 * time, in dateArray order.
	 */
	private UASpinnerSelector deliveryTimeSpinner;
	private JSONArray jsonDeliveryTimes;
	/**
	 * Raw payment option names; spinner position p above 0 maps to index p-1 here, because
	 * position 0 is the placeholder.
	 */
	private JSONArray jsonPaymentOptions;
	private UASpinnerSelector paymentOptionsSpinner;
	private UAEditText remarks;
	private UAEditText discountCoupon;
	private UAModelShoppingCart cart;
	private UAAddress shippingAddress;
	private UAModelWebshop webshopModel;
	private UAModelShopData shopModel;
	/**
	 * Parsed from the temp_user argument; when non-null it takes precedence over the user model
	 * and shipping address for every prefilled field.
	 */
	private JSONObject tempUser;
	/**
	 * Required edits in the order the set*Edit calls add them; handleRequestFocus uses this order
	 * for the Enter-key focus chain.
	 */
	private ArrayList<UAEditText> editViews;
	/**
	 * Only assigned by setClientcodeLayout, which runs only for users who are not activated.
	 */
	private UAEditText clientcodeEdit;
	/**
	 * Delivery timestamps in seconds that were still in the future when the spinner was built,
	 * aligned with spinner positions 2 and up; null if reading a time from JSON failed.
	 */
	private ArrayList<Long> dateArray;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Falls back to looking up the unit model by the "webshop" type when this unit's own model
		// is not a UAModelWebshop.
		try {
			webshopModel = (UAModelWebshop) getUnitModel();
		} catch (ClassCastException e) {
			webshopModel = (UAModelWebshop) getUnitModelManager().getUnitModelByType("webshop");
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		rootView = inflater.inflate(R.layout.webshop_shipping_details_form, container, false);

		setNavigationParams();
		
		((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
			public void doBack() { backPressed(); }
		});
		
		setUnitTitle(getLanguageString(UALang.catalog_order_contactdetails_contact_info_title));
		setBackgroundColour(Color.WHITE);
		
		// Shop data and cart are both keyed by the webshop uid and must be set before
		// setDeliveryTime, setPaymentOptions and the shipping edits, which read them.
		shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());
		cart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
		shippingAddress = cart.getShippingAddress();
		UALogger.log(TAG, "TEST: " + shippingAddress.toJsonObject().toString());
		// Must exist before the set*Edit calls below, which append to it.
		editViews = new ArrayList<UAEditText>();
		
		// A malformed temp_user string is only logged and leaves tempUser null, so the fields fall
		// back to the user model and shipping address.
		if (getArguments().containsKey(TEMP_USER)) {
			String tempUserStr = getArguments().getString(TEMP_USER);
			try {
				this.tempUser = new JSONObject(tempUserStr);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		
		// Labels must be loaded before the set*Edit calls use them as hints.
		setLabels();
		
		// Activated users get no client-code section; everyone else gets the code input and its
		// submit button.
		if (getUserModel().getActivated()) {
			
			hideClientcodeLayout();
			
		} else if (!getUserModel().getActivated()) {
			
			setClientcodeLayout();
			
		}
		
		// Fills the delivery spinner and keeps the matching timestamps, which getDeliveryTime
		// reads by spinner position.
		dateArray = setDeliveryTime();
		
		setOrderButton();
		// The call order here fixes the editViews order: name, surname, email, telephone, street,
		// housenumber, postcode, city, country.
		setNameEdit();
		setSurnameEdit();
		setEmailEdit();
		setTelephoneEdit();
		setShippingStreetEdit();
		setShippingHousenumberEdit();
		setShippingPostcodeEdit();
		setShippingCityEdit();
		setShippingCountryEdit();
		setFormHeaders();
		setPaymentOptions();
		setNonRequiredEdits();
		
		// Runs after every required edit has been added, so each key listener can reach the next
		// field in the full list.
		handleRequestFocus();
		

		return rootView;
	}

	protected void initUnit() {
		
	}
	
	/**
	 * Sets the localized texts of the client-code, shipping, personal and delivery section
	 * headers.
	 */
	private void setFormHeaders() {
		
		UATextView clientcodeHeader = (UATextView) rootView.findViewById(R.id.webshop_clientcode_header);
		clientcodeHeader.setText(getLanguageString(UALang.catalog_order_confirmation_existing_customer_label));
		
		UATextView shipping = (UATextView) rootView.findViewById(R.id.webshop_shipping_header);
		shipping.setText(getLanguageString(UALang.catalog_order_contactdetails_contact_title));

		UATextView personalHead = (UATextView) rootView.findViewById(R.id.webshop_personal_header);
		personalHead.setText(getLanguageString(UALang.catalog_order_contactdetails_contact_info_title));
		
		UATextView deliveryDetails = (UATextView) rootView.findViewById(R.id.webshop_delivery_header);
		deliveryDetails.setText(getLanguageString(UALang.catalog_order_contactdetails_order_title));
		
		
		
	}

	/**
	 * The order button starts the whole checkout path; because of the && short-circuit, shipping
	 * checks only run once every personal field is valid, and only one dialog is shown per press.
	 */
	private void setOrderButton() {
		
		UAButton agreed = (UAButton) rootView.findViewById(R.id.webshop_form_order_button);
		agreed.setTextColor(this.getResources().getColor(R.color.white));
		agreed.setText(getLanguageString(UALang.catalog_order_button_next));
		agreed.setVisibility(View.VISIBLE);
		agreed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Only continue when all required inputs are filled
				if(personalInfoIsComplete() && shippingInfoIsComplete()) {
					compareUserModel();
				}
			}
		});
		
	}
	
	/**
	 * Shows the client-code section. The keyboard GO action and the submit button both call
	 * activateCC; GO also hides the keyboard.
	 */
	private void setClientcodeLayout() {
		
		LinearLayout clientcodeLayout = (LinearLayout) rootView.findViewById(R.id.webshop_clientcode_wrapper);
		clientcodeLayout.setVisibility(View.VISIBLE);
		
		UATextView clientcardSeperator = (UATextView) rootView.findViewById(R.id.ua_separator_text);
		clientcardSeperator.setText(getLanguageString(UALang.catalog_order_overview_or_label));
		
		clientcodeEdit = (UAEditText) rootView.findViewById(R.id.webshop_clientcode_edit);
		clientcodeEdit.setHint(getLanguageString(UALang.catalog_order_contactdetails_label_clientcode));
		clientcodeEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the GO action is consumed; any other editor action returns false so the
				// default handling still applies.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					activateCC();
					hideSoftKeyboard();
					handled = true;
				}
				return handled;
			}
		});
		
		UAButton clientcodeButton = (UAButton) rootView.findViewById(R.id.webshop_clientcode_button);
		clientcodeButton.setText(getLanguageString(UALang.catalog_order_contactdetails_button_submit));
		clientcodeButton.setTextColor(getResources().getColor(R.color.white));
		clientcodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateCC();
			}
		});
		
	}
		
	/**
	 * An empty code only shows an alert and sends no request. Otherwise the client code and device
	 * uid are posted to the migrate-user endpoint, and the handler branches on arg1: 1 carries the
	 * response JSON in obj, 0 means the code was rejected, and any other value is treated as a
	 * server error.
	 */
	private void activateCC() {
		
		if (clientcodeEdit.getText().toString().isEmpty()) {

            String titleText = getLanguageString(UALang.clientcard_alert_clientcode_invalid_title);
            String messageText = getLanguageString(UALang.clientcard_alert_inputmissing_clientcode_text);
            String button1Text = getLanguageString(UALang.clientcard_alert_inputmissing_button_ok);
            
			UAMessage.showAlert(getActivity(), titleText, messageText, button1Text, null);

		} else {
		
			/*
			 * Create handler to handle the response from the activation
			 */
			Handler activatorHandler = new Handler(new Handler.Callback() {
				
				public boolean handleMessage(Message msg) {
					
					if (msg.arg1 == 1) {
						
						JSONObject obj = (JSONObject) msg.obj;
						
						try {
							// With success true the user is stored, vouchers and deals are
							// refreshed, and this form is reopened without arguments so it hides
							// the client-code section and prefills from the newly stored user
							// model. With success false nothing is shown and the handler returns
							// false.
							if (obj.getBoolean(SUCCESS_TAG)) {
	
								if (setUser(obj)) {
									updateUvnD();
									navigateTo(new UAFragWebshopContactDetailsForm(), null, false, true);
									return true;
								} else {
									Toast.makeText(getActivity(), getLanguageString(UALang.clientcard_qr_alert_fail_title), Toast.LENGTH_SHORT).show();
									UALogger.log(TAG, "User client-card information retrieved, but could not be stored. setUser(obj) returned false");
									return true;
								}
								
							} 
						} catch (JSONException e) {
							UALogger.logException(TAG, e);
						}
						
					} else if (msg.arg1 == 0){
						
						String titleText = getLanguageString(UALang.catalog_order_clientcode_invalid_title);
						String messageText = getLanguageString(UALang.catalog_order_clientcode_invalid_text);
						String buttonText = getLanguageString(UALang.catalog_order_clientcode_invalid_button_ok);
						
						UAMessage.showAlert(getActivity(), titleText,messageText, buttonText, null);
						
					} else {
						
						String titleText = getLanguageString(UALang.general_alert_errorserver_title);
						String messageText = getLanguageString(UALang.general_alert_errorserver_text);
						String buttonText = getLanguageString(UALang.general_alert_errorserver_button_ok);
						
						UAMessage.showAlert(getActivity(), titleText,messageText, buttonText, null);
						
					}
					
					// Reached for the rejected-code, server-error and unsuccessful-response paths,
					// and after a JSON error.
					return false;
				}
			});
			
			/*
			 * Create a JSONObject containing all the information required to submit
			 */
			JSONObject userJson = new JSONObject();
			
			try {
				
				// Request body: the entered client code plus this device's uid.
				userJson.put("clientcode", clientcodeEdit.getText().toString());
				userJson.put("device_uid", UAModel.getInstance(getActivity()).getDeviceUid());
				
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			
			
			/*
			 * Make the request
			 */
			ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url)+
					getString(R.string.migrate_user_url), 
					getActivity(), 
					userJson, 
					"basic", 
					activatorHandler
			);
		
		}
		
	}
	
	/**
	 * Asks the vouchers-and-deals store to refresh from the server for the current user uid and
	 * the clientcard unit's uid. It must run after setUser has stored the user uid. The handler
	 * ignores the response.
	 */
	private void updateUvnD() {
		
		///////////////////
		/// UPDATE UVND ///
		///////////////////
		
		/*
		 * Create handler for response from UVND update
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
			}
		};
		
		/*
		 * Get Unit Model for client card module
		 */
		UAModelClientcard modelCC = (UAModelClientcard) 
				this.getUnitModelManager().getUnitModelByType("clientcard");
		
		/*
		 * Get UVND object and request a server update
		 */
		UserVouchersAndDeals userVnD = UserVouchersAndDeals.getInstance(getActivity());
		userVnD.requestServerUpdate(handler, this.getUserModel().getUserUid(), modelCC.getUid());
		
	}
	
	private void hideClientcodeLayout() {
		LinearLayout clientcodeLayout = (LinearLayout) rootView.findViewById(R.id.webshop_clientcode_wrapper);
		clientcodeLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Copies each user detail from the response's "user" object into the user model, then marks
	 * the user activated. A JSONException, for example a missing "user" object or a missing key
	 * (JSONObject.get throws for absent keys), stops the copy part-way. In that case the fields
	 * copied so far stay set, activation is not set, and false is returned.
	 */
	private boolean setUser(Object obj) {
		
		try {
			
			JSONObject userJson = ((JSONObject) obj).getJSONObject(USER_TAG);
            
            // Each detail falls back to an empty string when its value is null; credits fall back
            // to -1 instead.
            this.getUserModel().setClientcode(userJson.get(UserDetail.CLIENT_CODE.key()) == null ? "" 							: userJson.getString(UserDetail.CLIENT_CODE.key()));
            this.getUserModel().setFirstname(userJson.get(UserDetail.FIRST_NAME.key()) == null ? ""							: userJson.getString(UserDetail.FIRST_NAME.key()));
            this.getUserModel().setLastname(userJson.get(UserDetail.LAST_NAME.key()) == null ? ""							: userJson.getString(UserDetail.LAST_NAME.key()));
            this.getUserModel().setPreposition(userJson.get(UserDetail.PREPOSITION.key()) == null ? "" 						: userJson.getString(UserDetail.PREPOSITION.key()));
            this.getUserModel().setEmail(userJson.get(UserDetail.EMAIL.key()) == null ? "" 									: userJson.getString(UserDetail.EMAIL.key()));
            this.getUserModel().setTelephone(userJson.get(UserDetail.PHONE.key()) == null ? "" 								: userJson.getString(UserDetail.PHONE.key()));
            this.getUserModel().setStreet(userJson.get(UserDetail.STREET.key()) == null ? "" 								: userJson.getString(UserDetail.STREET.key()));
            this.getUserModel().setPostalcode(userJson.get(UserDetail.POSTALCODE.key()) == null ? "" 						: userJson.getString(UserDetail.POSTALCODE.key()));
            this.getUserModel().setCity(userJson.get(UserDetail.CITY.key()) == null ? "" 									: userJson.getString(UserDetail.CITY.key()));
            this.getUserModel().setCountry(userJson.get(UserDetail.COUNTRY.key()) == null ? "" 								: userJson.getString(UserDetail.COUNTRY.key()));
            this.getUserModel().setUserUid(userJson.get(UserDetail.USER_UID.key()) == null ? "" 							: userJson.getString(UserDetail.USER_UID.key()));
            this.getUserModel().setCredits(userJson.get(UserDetail.CREDITS.key()) == null ? -1 								: userJson.getInt(UserDetail.CREDITS.key()));
            this.getUserModel().setUserThumb(userJson.get(UserDetail.USER_THUMB.key()) == null ? "" 						: userJson.getString(UserDetail.USER_THUMB.key()));
            this.getUserModel().setUserImage(userJson.get(UserDetail.USER_IMAGE.key()) == null ? "" 						: userJson.getString(UserDetail.USER_IMAGE.key()));
            this.getUserModel().setBarcode(userJson.get(UserDetail.BARCODE.key()) == null ? "" 								: userJson.getString(UserDetail.BARCODE.key()));
            
            // Activation is only set after every field has been copied, so the caller's true
            // result means a complete user.
            this.getUserModel().setActivated(true);
			
			return true;
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		
		return false;
		
	}

	/**
	 * Prepare order data and continue to overview page.
	 */
	private void prepareOrderData() {
		
		// If building the JSON failed, the bundle lacks the order key but navigation still
		// happens.
		Bundle orderBundle = createOrderJson();
		navigateTo(new UAFragWebshopContactDetailsOverview(), orderBundle, true, true);
		
	}
	
	/**
	 * Compares the form entries with the stored user model. If all eight match, it goes straight
	 * to the overview. Otherwise an alert offers to save the changes, and its Handler receives
	 * arg1 1 for yes and -1 for no; any other value leaves the user on the form. Every path to the
	 * overview passes through here after validation.
	 */
	private void compareUserModel() {
		
		final String firstname = nameEdit.getText().toString();
		final String lastname = surnameEdit.getText().toString();
		final String telephone = telephoneEdit.getText().toString();
		final String email = emailEdit.getText().toString();
		// Street and housenumber are joined with one space, the same way the save branches store
		// them, so "Main" and "12" compare against a stored "Main 12".
		final String street = shippingStreet.getText().toString() + " " + shippingHousenumber.getText().toString();
		final String postcode = shippingPostcode.getText().toString();
		final String city = shippingCity.getText().toString();
		final String country = shippingCountry.getText().toString();
		
		if (firstname.equals(this.getUserModel().getFirstname()) && 
				lastname.equals(this.getUserModel().getLastname()) && 
				email.equals(this.getUserModel().getEmail()) && 
				telephone.equals(this.getUserModel().getPhone()) && 
				street.equals(this.getUserModel().getStreet()) && 
				postcode.equals(this.getUserModel().getPostalcode()) && 
				city.equals(this.getUserModel().getCity()) && 
				country.equals(this.getUserModel().getCountry())
		) {
			
			prepareOrderData();
			
		} else if (!this.getUserModel().getActivated()) {
			
			// A non-activated user is offered to save the data as an account.
			UAMessage.showAlert(
					getActivity(), 
					getLanguageString(UALang.catalog_order_overview_setaddress_alert_title), 
					getLanguageString(UALang.catalog_order_overview_setaddress_alert_text), 
					getLanguageString(UALang.catalog_order_overview_setaddress_alert_set), 
					getLanguageString(UALang.catalog_order_overview_setaddress_alert_cancel), 
					new Handler() {
						
						public void handleMessage(Message msg) {
							
							super.handleMessage(msg);
							
							if (msg.arg1 == 1) {
								
								// Yes stores all eight values in the model and starts
								// registration; the order only continues from registerUser's
								// response handler, so a failed registration keeps the user on
								// this form.
								getUserModel().setTelephone(telephone);
								getUserModel().setFirstname(firstname);
								getUserModel().setLastname(lastname);
								getUserModel().setEmail(email);
								getUserModel().setStreet(shippingStreet.getText().toString() + " " + shippingHousenumber.getText().toString());
								getUserModel().setPostalcode(shippingPostcode.getText().toString());
								getUserModel().setCity(shippingCity.getText().toString());
								getUserModel().setCountry(shippingCountry.getText().toString());
								
								registerUser(firstname, lastname, email);
								
								
							} else if (msg.arg1 == -1) {
								
								// No continues to the overview without saving or registering.
								prepareOrderData();
								
							}
							
						}
					}
			);
			
		} else if (this.getUserModel().getActivated()) {
			
			// An activated user is offered to update the stored details instead.
			UAMessage.showAlert(
					getActivity(), 
					getLanguageString(UALang.catalog_order_checkout_update_user_alert_title), 
					getLanguageString(UALang.catalog_order_checkout_update_user_alert_text), 
					getLanguageString(UALang.catalog_order_checkout_update_user_alert_button_yes), 
					getLanguageString(UALang.catalog_order_checkout_update_user_alert_button_no), 
					new Handler() {
						
						public void handleMessage(Message msg) {
							
							super.handleMessage(msg);
							
							if (msg.arg1 == 1) {
								
								// Yes updates only the telephone and address fields; name and
								// email in the model stay unchanged even if they were edited. Both
								// answers continue to the overview.
								getUserModel().setTelephone(telephone);
								getUserModel().setStreet(shippingStreet.getText().toString() + " " + shippingHousenumber.getText().toString());
								getUserModel().setPostalcode(shippingPostcode.getText().toString());
								getUserModel().setCity(shippingCity.getText().toString());
								getUserModel().setCountry(shippingCountry.getText().toString());
								prepareOrderData();
								
							} else if (msg.arg1 == -1) {
								
								prepareOrderData();
								
							}
							
						}
					}
			);
			
		}
		
	}
	
	/**
	 * Create JSON with all items, shopping cart data and user data which will be used for ordering.
	 * @return Bundle containing the order JSON
	 */
	private Bundle createOrderJson () {
		String remarks = this.remarks.getText().toString(); 
		String discountCoupon = this.discountCoupon.getText().toString(); 
		Bundle orderBundle = new Bundle();
		
		try {
			JSONArray itemsArray = new JSONArray();
			ArrayList<UAModelItem> items = cart.getItems();
			for (UAModelItem item : items) {
				JSONObject itemObj = new JSONObject();
				
				String varUid = item.getVariationManager().getSelectedVariation().getUid();
				
				String variationNames = null;
				
				itemObj.put("product", item.getUid());
				itemObj.put("name", item.getName());
				itemObj.put("price", item.getBasePrice().replace(",", "."));
				itemObj.put("variation", varUid );
				// Joins the label values of all selected variations with ", ", both between
				// variations and between labels; for example [{size:M, color:Red}, {fit:Slim}]
				// gives "M, Red, Slim", with labels in getLabels order.
				variationNames = "";
				for (int j = 0; j < item.getVariationManager().getSelectedVariations().size(); j++) {
					ManagerItemVariation.Variation variation = item.getVariationManager().getSelectedVariations().get(j);
					if (j > 0) {
						variationNames = variationNames + ", ";
					}
					for (int k = 0; k < variation.getLabels().size(); k++) {
						variationNames = variationNames + variation.getValueForLabel(variation.getLabels().get(k));
						if (k < variation.getLabels().size() - 1) {
							variationNames = variationNames + ", ";
						} 
					}
				}
				itemObj.put(VARIATION_NAMES_TAG, variationNames);
				// One object per selected option, holding its uid, name and price adjustment,
				// again with the comma replaced by a dot.
				JSONArray optArray = new JSONArray();
				for (Option option : item.getOptionManager().getSelectedOptions()) {
					JSONObject optObject = new JSONObject();
					optObject.put(OPTION_TAG, option.getUid());
					optObject.put(NAME_TAG, option.getName());
					optObject.put(PRICE_TAG, option.getPriceAdjust().replace(",", "."));
					optArray.put(optObject);
				}
				itemObj.put(OPTIONS_TAG, optArray );
				itemsArray.put(itemObj);
			}
			
			JSONObject deliveryObj = new JSONObject();
			// -1 for ASAP or the chosen timestamp in seconds; -2 (nothing chosen) cannot reach
			// here because shippingInfoIsComplete rejects it before any path leads to this method.
			deliveryObj.put(DELIVERY_TIME_TAG, getDeliveryTime());
			deliveryObj.put(UserModel.UserDetail.FIRST_NAME.key(), nameEdit.getText().toString());
			// The preposition is always sent empty; the form has no field for it.
			deliveryObj.put(UserModel.UserDetail.PREPOSITION.key(), "");
			deliveryObj.put(UserModel.UserDetail.LAST_NAME.key(), surnameEdit.getText().toString());
			deliveryObj.put(UserModel.UserDetail.EMAIL.key(), emailEdit.getText().toString());
			deliveryObj.put(UserModel.UserDetail.PHONE.key(), telephoneEdit.getText().toString());
			// The address key gets street and housenumber joined with a space, matching what
			// compareUserModel stores as the street.
			deliveryObj.put(UserModel.UserDetail.ADDRESS.key(), shippingStreet.getText().toString() + " " + shippingHousenumber.getText().toString());
			deliveryObj.put(UserModel.UserDetail.POSTALCODE.key(), shippingPostcode.getText().toString());
			deliveryObj.put(UserModel.UserDetail.CITY.key(), shippingCity.getText().toString());
			deliveryObj.put(UserModel.UserDetail.COUNTRY.key(), shippingCountry.getText().toString());
			deliveryObj.put(REMARKS_TAG, remarks);
			
			JSONObject paymentObj = new JSONObject();
			// The raw option name without the fee suffix shown in the spinner.
			paymentObj.put(METHOD_TAG, this.getPaymentOption());
			paymentObj.put("amount", cart.getPrice().replace(",", "."));
			paymentObj.put(DISCOUNT_COUPON_TAG, discountCoupon);
			
			JSONObject topLevelObj = new JSONObject();
			topLevelObj.put(ITEMS_TAG, itemsArray);
			topLevelObj.put(USER_TAG, getUserModel() .getUserUid());
			topLevelObj.put(DELIVERY_TAG, deliveryObj);
			topLevelObj.put(PAYMENT_TAG, paymentObj);
			
			orderBundle.putString(ORDER_INFO_TAG, topLevelObj.toString());
			
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		
		return orderBundle;
	}
	
	
	/**
	 * Posts the device uid, first name, last name and email to the register endpoint. With arg1 1,
	 * the user is marked activated, the returned client code, user uid and barcode are stored, and
	 * the order continues. Otherwise obj is an ApiError, and a toast tells whether the email
	 * already exists or registration failed, leaving the user on the form.
	 */
	private void registerUser(String firstName, String lastName, String email) {
		
		//Handler to handle the response from the server after submitting
		Handler formFieldsHandler = new Handler(new Handler.Callback() {
			
			public boolean handleMessage(Message msg) {
				
				if (msg.arg1 == 1) {
					
					JSONObject userObject = (JSONObject) msg.obj;
					
					try {
						
						// Activation is set before the keys are read, so a missing key in the
						// response still leaves the user activated, and the order continues
						// anyway.
						getUserModel().setActivated(true);
						getUserModel().setClientcode(userObject.getString(UserModel.UserDetail.CLIENT_CODE.key()));
						getUserModel().setUserUid(userObject.getString(UserModel.UserDetail.USER_UID.key()));
						getUserModel().setBarcode(userObject.getString(UserModel.UserDetail.BARCODE.key()));
						
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}
					
					prepareOrderData();
					
				} else {
					
					ApiError error = (ApiError) msg.obj;
					Toast toast;
					
					// Matches the server's error text exactly; any other message gets the generic
					// toast.
					if (error.getErrorMessage().equals("email already registered")) {
						toast = Toast.makeText(getActivity(),
								getLanguageString(UALang.demo_alert_signup_existing_email_text_label),
								Toast.LENGTH_LONG
						);
					} else {
						toast = Toast.makeText(getActivity(),
								getActivity().getString(R.string.email_fail_toast), 
								Toast.LENGTH_LONG
						);
					}
					
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
				}
				
				return false;
			}
			
		});
		
		//Create the JSONObject which is to be send to the server
		JSONObject userObj = new JSONObject();
		
		try {
			
			userObj.put("device_uid", UAModel.getInstance(getActivity()).getDeviceUid());
			userObj.put(UserModel.UserDetail.FIRST_NAME.key(), firstName);
			userObj.put(UserModel.UserDetail.LAST_NAME.key(), lastName);
			userObj.put(UserModel.UserDetail.EMAIL.key(), email);
			
		} catch (JSONException e) {
			
			UALogger.logException(TAG, e);
			
		}
		
		//Make the request
		ApiRequest.makeRequestForResponse(
				true, 
				getString(R.string.base_api_url)+getString(R.string.register_user_url), 
				getActivity(), 
				userObj, 
				"basic", 
				formFieldsHandler
		);
		
	}
	
	/**
	 * Prefill order for each personal field: with tempUser, the value under its "user" object,
	 * where a missing key is logged and the field left empty; otherwise the user model value when
	 * non-null. Each field is then appended to editViews.
	 */
	private void setNameEdit(){
		
		nameEdit = (UAEditText) rootView.findViewById(R.id.webshop_edit_name);
		nameEdit.setHint(nameLabel);
		
		if (tempUser != null) {
			
			try {
				final JSONObject obj = tempUser.getJSONObject(USER_TAG);
				nameEdit.setText(obj.getString(UserModel.UserDetail.FIRST_NAME.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			
		} else if (this.getUserModel().getFirstname() != null) {
			
			nameEdit.setText(this.getUserModel().getFirstname());
			
		}
		
		editViews.add(nameEdit);	
	}
	
	private void setSurnameEdit() {
		
		surnameEdit = (UAEditText) rootView.findViewById(R.id.webshop_edit_surname);
		surnameEdit.setHint(surnameLabel);
		
		if (tempUser != null) {
			try {
				final JSONObject obj = tempUser.getJSONObject(USER_TAG);
				surnameEdit.setText(obj.getString(UserModel.UserDetail.LAST_NAME.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else if (this.getUserModel().getLastname() != null) {
			
			surnameEdit.setText(this.getUserModel().getLastname());
			
		}
		
		editViews.add(surnameEdit);
	}
	
	private void setEmailEdit() {
		emailEdit = (UAEditText) rootView.findViewById(R.id.webshop_edit_email);
		emailEdit.setHint(emailLabel);
		
		if (tempUser != null) {
			try {
				final JSONObject obj = tempUser.getJSONObject(USER_TAG);
				emailEdit.setText(obj.getString(UserModel.UserDetail.EMAIL.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else if (this.getUserModel().getEmail() != null) {
			
			emailEdit.setText(this.getUserModel().getEmail());
			
		}
		
		editViews.add(emailEdit);
	}
	
	private void setTelephoneEdit() {
		
		telephoneEdit = (UAEditText) rootView.findViewById(R.id.webshop_edit_telephone);
		telephoneEdit.setHint(telephoneLabel);
		
		if (tempUser != null) {
			try {
				final JSONObject obj = tempUser.getJSONObject(USER_TAG);
				// In the tempUser branch the stored phone is only copied when the user model also
				// has a non-null phone.
				if (this.getUserModel().getPhone() != null) telephoneEdit.setText(obj.getString(UserModel.UserDetail.PHONE.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else if (this.getUserModel().getPhone() != null) {
			
			telephoneEdit.setText(this.getUserModel().getPhone());
			
		}
		
		editViews.add(telephoneEdit);
		
	}
	
	/**
	 * Shipping fields read the tempUser "delivery" object first; otherwise they take the cart's
	 * shipping address and turn the text black.
	 */
	private void setShippingStreetEdit() {
		
		shippingStreet = (UAEditText) rootView.findViewById(R.id.webshop_shipping_street);
		shippingStreet.setHint(streetLabel);
		
		if (tempUser != null) {
			try {
				final JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				shippingStreet.setText(obj.getString(UserModel.UserDetail.STREET.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else if (shippingAddress.getStreet() != null) {
			shippingStreet.setText(shippingAddress.getStreet());
			shippingStreet.setTextColor(Color.BLACK);
		}
		
		editViews.add(shippingStreet);
	}
	
	private void setShippingHousenumberEdit() {
		
		shippingHousenumber = (UAEditText) rootView.findViewById(R.id.webshop_shipping_housenumber);
		shippingHousenumber.setHint(housenumberLabel);
		
		if (tempUser != null) {
			try {
				final JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				// The housenumber has its own key in the delivery object, separate from the
				// street.
				shippingHousenumber.setText(obj.getString(UserModel.UserDetail.HOUSENUMBER.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else if (shippingAddress.getHousenumber() != null) {
			shippingHousenumber.setText(shippingAddress.getHousenumber());
			shippingHousenumber.setTextColor(Color.BLACK);
		}
		
		editViews.add(shippingHousenumber);

	}
	
	private void setShippingPostcodeEdit() {
		
		shippingPostcode = (UAEditText) rootView.findViewById(R.id.webshop_shipping_postcode);
		shippingPostcode.setHint(postcodeLabel);
		
		if (tempUser != null) {
			try {
				final JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				shippingPostcode.setText(obj.getString(UserModel.UserDetail.POSTALCODE.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else if (shippingAddress.getPostalCode() != null) {
			shippingPostcode.setText(shippingAddress.getPostalCode());
			shippingPostcode.setTextColor(Color.BLACK);
		}
		
		editViews.add(shippingPostcode);
	}
	
	private void setShippingCityEdit() {
		
		shippingCity = (UAEditText) rootView.findViewById(R.id.webshop_shipping_city);
		shippingCity.setHint(cityLabel);
		
		if (tempUser != null) {
			try {
				final JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				shippingCity.setText(obj.getString(UserModel.UserDetail.CITY.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else if (shippingAddress.getCity() != null) {
			shippingCity.setText(shippingAddress.getCity());
			shippingCity.setTextColor(Color.BLACK);

		}
		
		editViews.add(shippingCity);
		
	}
	
	private void setShippingCountryEdit() {
		
		shippingCountry = (UAEditText) rootView.findViewById(R.id.webshop_shipping_country);
		shippingCountry.setHint(countryLabel);
		
		if (tempUser != null) {
			try {
				final JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				shippingCountry.setText(obj.getString(UserModel.UserDetail.COUNTRY.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else if (shippingAddress.getCountryName() != null) {
			shippingCountry.setText(shippingAddress.getCountryName());
			shippingCountry.setTextColor(Color.BLACK);
		
		}
		
		editViews.add(shippingCountry);
		
	}
	

	
	/**
	 * Make sure pressing enter in a field results in a 'request focus' on the next field.
	 */
	private void handleRequestFocus () {

		for (int i = 0; i < editViews.size(); i++) {
			final int index = i+1;
			editViews.get(i).setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event != null) && 
							(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && 
							(event.getAction() == KeyEvent.ACTION_DOWN)) {
						if(index < editViews.size()) {
							editViews.get(index).requestFocus();
							return true;
						}
					}
					return false;
				}
			});
		}
	}
		
	/**
	 * Fills the spinner with the placeholder and ASAP, then adds only the delivery times later
	 * than now. Skipped past times keep the spinner and the returned list aligned: times [past,
	 * t2, t3] give the entries placeholder, ASAP, t2 and t3, and the list [t2, t3], so position 3
	 * maps to t3.
	 */
	private ArrayList<Long> setDeliveryTime(){
		
		deliveryTimeSpinner = (UASpinnerSelector) rootView.findViewById(R.id.webshop_form_delivery_time);
		
		ArrayList<Long> finalDateArray = new ArrayList<Long>();
		jsonDeliveryTimes = shopModel.getAllDeliveryTimes();
		
		deliveryTimeSpinner.addFields(getLanguageString(UALang.catalog_order_contactdetails_label_deliverytime));
		deliveryTimeSpinner.addFields(getLanguageString(UALang.catalog_order_contactdetails_label_deliverytime_asap));
		
		for(int i =0; i < jsonDeliveryTimes.length(); i++){
			
			try {
				// Timestamps are in seconds; multiplying by 1000 gives the milliseconds Date
				// expects.
				Long timeStamp = Long.parseLong(jsonDeliveryTimes.getString(i));
				Date date = new Date(timeStamp * 1000);
				Date currentDate = new Date(System.currentTimeMillis());
				
				
				if(date.after(currentDate)){
					finalDateArray.add(timeStamp);
					// Formatted with the device's default locale and time zone.
					String simpleDate = new SimpleDateFormat("HH:mm \t dd-MMM").format(date);
					deliveryTimeSpinner.addFields(simpleDate);
				}
				
			} catch (JSONException e) {
				// A JSON error stops the loop and returns null; times not yet added stay out of
				// the spinner, and the colour and selection below are not set.
				UALogger.logException(TAG, e);
				finalDateArray = null;
				return finalDateArray;
			}
		}
		
		deliveryTimeSpinner.setTextColor(getColorSchemeModel().getButtDefaultFG());
		// Starts on the placeholder, so the user has to pick a time before validation passes.
		deliveryTimeSpinner.setSelected(0);
		
		return finalDateArray;
	}
	
	/**
	 * Position 0 is a placeholder whose label getPaymentOption returns for "nothing chosen". Each
	 * option with a fee whose text is not "null" is shown as name ( + formatted fee).
	 */
	private void setPaymentOptions() {
		
		paymentOptionsSpinner = (UASpinnerSelector) rootView.findViewById(R.id.webshop_form_payment_options);
		jsonPaymentOptions = shopModel.getPaymentOptions();
		JSONObject jsonPaymentFees = shopModel.getPaymentFees();
		paymentOptionsSpinner.addFields(getLanguageString(UALang.catalog_order_contactdetails_label_paymentmethod));
		for(int i =0; i < jsonPaymentOptions.length(); i++) {
			String paymentFee = "";
			try {
				String paymentOption = jsonPaymentOptions.getString(i);
				if (jsonPaymentFees.has(paymentOption)) {
					paymentFee = jsonPaymentFees.getString(paymentOption);
				}
				if (!paymentFee.equals("null")){
					paymentOptionsSpinner.addFields(paymentOption + " ( + " + UACurrency.getFormattedCurrency(getActivity(), paymentFee) + ")");
				} else {
					paymentOptionsSpinner.addFields(paymentOption);
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		
		paymentOptionsSpinner.setTextColor(getColorSchemeModel().getButtDefaultFG());
		paymentOptionsSpinner.setSelected(0);
		
	}
	
	private void setNonRequiredEdits() {
		
		remarks = (UAEditText) rootView.findViewById(R.id.webshop_delivery_remarks);
		remarks.setHint(remarksLabel);
		discountCoupon = (UAEditText) rootView.findViewById(R.id.webshop_delivery_discount_coupon);
		discountCoupon.setHint(discountCouponLabel);
		
	}
	
	/**
	 * Maps the spinner position to a value: 0 gives -2 (nothing chosen), 1 gives -1 (ASAP), and p
	 * above 1 gives dateArray.get(p-2); position 2, for example, is the first future time.
	 */
	private Long getDeliveryTime() {
		Long date = -1L;
		
		int position = deliveryTimeSpinner.getSelectedItemPosition();
		if (position == 0) date = -2L;
		else if (position == 1) date = -1L;
		else if (position > 1) date = dateArray.get(position - 2);
		return date;
	}
	
	/**
	 * Position 0 returns the placeholder label, which shippingInfoIsComplete compares against to
	 * detect that nothing was chosen. Position p returns the raw name at p-1, and a JSON error
	 * returns null.
	 */
	private String getPaymentOption() {
		String paymentOption = "";
		int position = paymentOptionsSpinner.getSelectedItemPosition();
		if (position == 0) {
			paymentOption =  getLanguageString(UALang.catalog_order_contactdetails_label_paymentmethod);
		} else if (position > 0){
			try {
				paymentOption =  jsonPaymentOptions.getString((position-1));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
				paymentOption =  null;
			}
		}
		return paymentOption;
	}
	
	/**
	 * Checks city, postcode, street, housenumber, country, delivery time and payment in that
	 * order. Only the first failure shows a dialog and returns false; its OK button focuses the
	 * related edit, or housenumber for the delivery-time and payment checks.
	 */
	private boolean shippingInfoIsComplete() {
		
		if (shippingCity.getText() == null || shippingCity.getText().length() == 0) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_city_missing_text);
			dialog.setDialogButtons(
					errorMessage,
					getLanguageString(UALang.catalog_order_contactdetails_alert_city_missing_button_ok),
					new AlertDismisser(shippingCity), 
					null,
					null,
					null, 
					null
			);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		} else if (shippingPostcode.getText() == null || shippingPostcode.getText().length() == 0) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_zipcode_missing_text);
			dialog.setDialogButtons(
					errorMessage,
					getLanguageString(UALang.catalog_order_contactdetails_alert_zipcode_missing_button_ok),
					new AlertDismisser(shippingPostcode),
					null,
					null,
					null,
					null
			);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
 		} else if (shippingStreet.getText() == null || shippingStreet.getText().length() == 0) {
			AlertDialogHelper dialog = new AlertDialogHelper();
 			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_street_missing_text);
 			dialog.setDialogButtons(
 					errorMessage,
 					getLanguageString(UALang.catalog_order_contactdetails_alert_surname_missing_button_ok),
 					new AlertDismisser(shippingStreet),
 					null,
 					null,
 					null,
 					null);
 			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
 			return false;

 		} else if (shippingHousenumber.getText() == null || shippingHousenumber.getText().length() == 0) {
 			AlertDialogHelper dialog = new AlertDialogHelper();
 			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_housenumber_missing_text);
 			dialog.setDialogButtons(
 					errorMessage,
 					getLanguageString(UALang.catalog_order_contactdetails_alert_country_missing_button_ok),
 					new AlertDismisser(shippingHousenumber),
 					null,
 					null,
 					null, 
 					null
 			);
 			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
 			return false;
 		} else if (shippingCountry.getText() == null || shippingCountry.getText().length() == 0) {
 			AlertDialogHelper dialog = new AlertDialogHelper();
 			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_country_missing_text);
 			dialog.setDialogButtons(
 					errorMessage,
 					getLanguageString(UALang.catalog_order_contactdetails_alert_country_missing_button_ok),
 					new AlertDismisser(shippingCountry),
 					null,
 					null,
 					null, 
 					null
 			);
 			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
 			return false;
 		} else if (getDeliveryTime() == -2L) {
 			AlertDialogHelper dialog = new AlertDialogHelper();
 			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_deliverytime_missing_text);
 			dialog.setDialogButtons(
 					errorMessage,
 					getLanguageString(UALang.catalog_order_contactdetails_alert_deliverytime_missing_button_ok),
 					new AlertDismisser(shippingHousenumber),
 					null,
 					null,
 					null, 
 					null
 			);
 			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
 			return false;
 		} else if (this.getPaymentOption().equals(getLanguageString(UALang.catalog_order_contactdetails_label_paymentmethod))) {
 			AlertDialogHelper dialog = new AlertDialogHelper();

 			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_paymentmethod_missing_text);
 			dialog.setDialogButtons(
 					errorMessage,
 					getLanguageString(UALang.catalog_order_contactdetails_alert_paymentmethod_missing_button_ok),
 					new AlertDismisser(shippingHousenumber),
 					null,
 					null,
 					null, 
 					null
 			);
 			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
 			return false;
 		}
		return true;
		
	}
	
	private boolean personalInfoIsComplete() {
		
		String name = nameEdit.getText().toString();
		
		if (name == null || name.length() == 0) {
			
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_name_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_name_missing_text);
			dialog.setDialogButtons(
					errorMessage,
					okButtText, 
					new AlertDismisser(nameEdit), 
					null,
					null,
					null,
					null
			);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
			
		}
		
		String surname = surnameEdit.getText().toString();
		
		if (surname == null || surname.length() == 0) {
			
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_surname_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_surname_missing_text);
			dialog.setDialogButtons(
					errorMessage,
					okButtText, 
					new AlertDismisser(surnameEdit), 
					null,
					null,
					null,
					null
			);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
			
		}
		
		String email = emailEdit.getText().toString();
		Pattern validEmailReg = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = validEmailReg.matcher(emailEdit.getText());
		
		if (email != null && email.length() != 0 && matcher.find()) {
			// do nothing
		} else {
			
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_email_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_email_missing_text);
			dialog.setDialogButtons(
					errorMessage,
					okButtText, 
					new AlertDismisser(emailEdit), 
					null,
					null,
					null,
					null
			);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
			
		}
		
		String telephone = telephoneEdit.getText().toString();
		
		if (telephone == null || telephone.length() == 0) {
			
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_phone_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_phone_missing_text);
			dialog.setDialogButtons(
					errorMessage,
					okButtText, 
					new AlertDismisser(telephoneEdit), 
					null,
					null,
					null,
					null
			);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
			
		}
		
		return true;
	}
	
	/**
	 * Loads the localized hint strings once; this must run before the set*Edit and
	 * setNonRequiredEdits calls that use them.
	 */
	private void setLabels() {
		
		nameLabel = getLanguageString(UALang.catalog_order_contactdetails_label_name);
		surnameLabel = getLanguageString(UALang.catalog_order_contactdetails_label_surname);
		emailLabel = getLanguageString(UALang.catalog_order_contactdetails_label_email);
		telephoneLabel = getLanguageString(UALang.catalog_order_contactdetails_label_phone);
		streetLabel = getLanguageString(UALang.catalog_order_contactdetails_label_street);
		postcodeLabel = getLanguageString(UALang.catalog_order_contactdetails_label_zipcode);
		housenumberLabel = getLanguageString(UALang.catalog_order_contactdetails_label_housenumber);
		cityLabel = getLanguageString(UALang.catalog_order_contactdetails_label_city);
		countryLabel = getLanguageString(UALang.catalog_order_contactdetails_label_country);
		remarksLabel = getLanguageString(UALang.catalog_order_contactdetails_label_remarks);
		discountCouponLabel = getLanguageString(UALang.catalog_order_contactdetails_label_discount);
		
	}
	
	/**
	 * Dialog button listener that puts focus back on the edit that failed validation, so the user
	 * lands on the field to fix.
	 */
	private class AlertDismisser implements DialogInterface.OnClickListener {
		
		UAEditText editText;
		
		public AlertDismisser(UAEditText editText) {
			this.editText = editText;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			editText.requestFocus();
		}
		
	}

}
