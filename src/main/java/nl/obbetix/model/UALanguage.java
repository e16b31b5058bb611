package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import nl.obbetix.helpers.ApiWithoutPostRequest;
import nl.obbetix.logging.UALogger;

import org.json.JSONObject;

/**
 * The user-facing texts of the app, from the API's language file: a flat JSON object of
 * {"<key>": "text"}. The file is stored and fetched again only when its URL or timestamp
 * changes. A missing key gives "".
 */
public class UALanguage {

	private static final String TAG = UALanguage.class.getName();

	private static final String PREFS = "UALanguage";
	private static final String PREF_STRINGS = "strings";
	private static final String PREF_URL = "url";
	private static final String PREF_TIMESTAMP = "timestamp";

	private Context context;
	private JSONObject strings;

	public UALanguage(Context context) {
		this.context = context;
		String stored = getPreferences().getString(PREF_STRINGS, null);
		if (stored != null) {
			try {
				strings = new JSONObject(stored);
			} catch (Exception e) {
				UALogger.logException(TAG, e);
			}
		}
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getString(UALang key) {
		return getString(key.name());
	}

	public String getString(String key) {
		if (strings == null || key == null || strings.isNull(key)) {
			return "";
		}
		return strings.optString(key, "");
	}

	/**
	 * The text of key with {0}, {1}, ... replaced by the values at those indexes.
	 */
	public String getStringWithPlaceholder(UALang key, String[] values) {
		String text = getString(key);
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				text = text.replace("{" + i + "}", values[i] == null ? "" : values[i]);
			}
		}
		return text;
	}

	/**
	 * Makes the texts available: the stored file when url and timestamp match it, else a GET of
	 * url (Basic auth) whose answer is stored. The handler gets arg1 1 on success, as from
	 * ApiRequest otherwise, on the main thread.
	 */
	public void makeLanguageStrings(final String url, final long timestamp, final Handler handler) {
		SharedPreferences prefs = getPreferences();

		if (strings != null && url != null && url.equals(prefs.getString(PREF_URL, null))
				&& timestamp == prefs.getLong(PREF_TIMESTAMP, Long.MIN_VALUE)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Message msg = Message.obtain();
					msg.arg1 = 1;
					handler.dispatchMessage(msg);
				}
			});
			return;
		}

		ApiWithoutPostRequest.makeRequestForResponse(false, url, context, "basic",
				new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.arg1 == 1) {
							strings = (JSONObject) msg.obj;
							getPreferences().edit()
									.putString(PREF_STRINGS, strings.toString())
									.putString(PREF_URL, url)
									.putLong(PREF_TIMESTAMP, timestamp)
									.commit();
						}
						handler.dispatchMessage(msg);
						return true;
					}
				}));
	}

	/**
	 * The keys of the language file.
	 */
	public enum UALang {
		capture_share_email_subject_notitle,
		capture_share_email_text,
		capture_share_twitter_text,
		catalog_hexon_button_search,
		catalog_hexon_contact_alert_email_invalid_button_ok,
		catalog_hexon_contact_alert_email_invalid_text,
		catalog_hexon_contact_alert_email_missing_button_ok,
		catalog_hexon_contact_alert_email_missing_text,
		catalog_hexon_contact_alert_name_missing_button_ok,
		catalog_hexon_contact_alert_name_missing_text,
		catalog_hexon_contact_alert_phone_missing_button_ok,
		catalog_hexon_contact_alert_phone_missing_text,
		catalog_hexon_contact_alert_surname_missing_button_ok,
		catalog_hexon_contact_alert_surname_missing_text,
		catalog_hexon_contact_label_comment,
		catalog_hexon_contact_label_email,
		catalog_hexon_contact_label_name,
		catalog_hexon_contact_label_phone,
		catalog_hexon_contact_label_surname,
		catalog_hexon_contact_label_title,
		catalog_hexon_contact_send,
		catalog_hexon_contact_send_failed,
		catalog_hexon_contact_send_succeeded,
		catalog_hexon_details_title,
		catalog_hexon_label_amountcilinders,
		catalog_hexon_label_brand,
		catalog_hexon_label_cilindercapacity,
		catalog_hexon_label_color,
		catalog_hexon_label_constructionyear,
		catalog_hexon_label_fuel,
		catalog_hexon_label_mileage,
		catalog_hexon_label_model,
		catalog_hexon_label_numberdoors,
		catalog_hexon_label_powerhp,
		catalog_hexon_label_powerkw,
		catalog_hexon_label_price,
		catalog_hexon_label_transmission,
		catalog_hexon_label_type,
		catalog_hexon_label_vat,
		catalog_hexon_label_weight,
		catalog_hexon_toast_email,
		catalog_order_alert_product_added_text,
		catalog_order_basket_empty,
		catalog_order_basket_title,
		catalog_order_button_location,
		catalog_order_button_next,
		catalog_order_button_order,
		catalog_order_checkout_update_user_alert_button_no,
		catalog_order_checkout_update_user_alert_button_yes,
		catalog_order_checkout_update_user_alert_text,
		catalog_order_checkout_update_user_alert_title,
		catalog_order_clientcode_invalid_button_ok,
		catalog_order_clientcode_invalid_text,
		catalog_order_clientcode_invalid_title,
		catalog_order_confirm_alert_order_button_confirm,
		catalog_order_confirmation_existing_customer_label,
		catalog_order_confirmation_payment_cancelled_text,
		catalog_order_confirmation_payment_cancelled_title,
		catalog_order_confirmation_payment_expired_text,
		catalog_order_confirmation_payment_expired_title,
		catalog_order_confirmation_payment_failed_text,
		catalog_order_confirmation_payment_failed_title,
		catalog_order_confirmation_payment_pending_text,
		catalog_order_confirmation_payment_pending_title,
		catalog_order_confirmation_payment_success_text,
		catalog_order_confirmation_payment_success_title,
		catalog_order_contactdetails_alert_city_missing_button_ok,
		catalog_order_contactdetails_alert_city_missing_text,
		catalog_order_contactdetails_alert_country_missing_button_ok,
		catalog_order_contactdetails_alert_country_missing_text,
		catalog_order_contactdetails_alert_deliverytime_missing_button_ok,
		catalog_order_contactdetails_alert_deliverytime_missing_text,
		catalog_order_contactdetails_alert_email_missing_button_ok,
		catalog_order_contactdetails_alert_email_missing_text,
		catalog_order_contactdetails_alert_housenumber_missing_text,
		catalog_order_contactdetails_alert_name_missing_button_ok,
		catalog_order_contactdetails_alert_name_missing_text,
		catalog_order_contactdetails_alert_paymentmethod_missing_button_ok,
		catalog_order_contactdetails_alert_paymentmethod_missing_text,
		catalog_order_contactdetails_alert_phone_missing_button_ok,
		catalog_order_contactdetails_alert_phone_missing_text,
		catalog_order_contactdetails_alert_street_missing_text,
		catalog_order_contactdetails_alert_surname_missing_button_ok,
		catalog_order_contactdetails_alert_surname_missing_text,
		catalog_order_contactdetails_alert_zipcode_missing_button_ok,
		catalog_order_contactdetails_alert_zipcode_missing_text,
		catalog_order_contactdetails_button_submit,
		catalog_order_contactdetails_contact_info_title,
		catalog_order_contactdetails_contact_title,
		catalog_order_contactdetails_label_city,
		catalog_order_contactdetails_label_clientcode,
		catalog_order_contactdetails_label_country,
		catalog_order_contactdetails_label_deliverytime,
		catalog_order_contactdetails_label_deliverytime_asap,
		catalog_order_contactdetails_label_discount,
		catalog_order_contactdetails_label_email,
		catalog_order_contactdetails_label_housenumber,
		catalog_order_contactdetails_label_name,
		catalog_order_contactdetails_label_paymentmethod,
		catalog_order_contactdetails_label_phone,
		catalog_order_contactdetails_label_remarks,
		catalog_order_contactdetails_label_street,
		catalog_order_contactdetails_label_surname,
		catalog_order_contactdetails_label_zipcode,
		catalog_order_contactdetails_order_title,
		catalog_order_empty_basket_alert_text,
		catalog_order_label_details,
		catalog_order_label_homeaddress,
		catalog_order_label_information,
		catalog_order_label_location,
		catalog_order_label_mylocation,
		catalog_order_label_price_total,
		catalog_order_label_search,
		catalog_order_minimum_basket_alert_button_ok,
		catalog_order_minimum_basket_alert_text,
		catalog_order_minimum_basket_alert_title,
		catalog_order_no_items_label,
		catalog_order_no_stock_alert_button_yes,
		catalog_order_options_label,
		catalog_order_overview_additional_costs,
		catalog_order_overview_deliverytime_label,
		catalog_order_overview_or_label,
		catalog_order_overview_payment_costs,
		catalog_order_overview_payment_label,
		catalog_order_overview_setaddress_alert_cancel,
		catalog_order_overview_setaddress_alert_set,
		catalog_order_overview_setaddress_alert_text,
		catalog_order_overview_setaddress_alert_title,
		catalog_order_overview_title_label,
		catalog_order_search_alert_noresults,
		catalog_order_shop_delivery_fee,
		catalog_order_shop_delivery_free_starting,
		catalog_order_shop_minimum_costs,
		clientcard_activate_title,
		clientcard_alert_clientcode_invalid_title,
		clientcard_alert_email_invalid,
		clientcard_alert_inputmissing_button_ok,
		clientcard_alert_inputmissing_clientcode_text,
		clientcard_alert_inputmissing_email_text,
		clientcard_alert_inputmissing_image_text,
		clientcard_alert_inputmissing_name_text,
		clientcard_alert_inputmissing_surname_text,
		clientcard_button_activate,
		clientcard_button_preview,
		clientcard_button_retrieve,
		clientcard_expire_label,
		clientcard_image_file_not_supported,
		clientcard_label_code,
		clientcard_label_create_title,
		clientcard_label_credits,
		clientcard_label_email,
		clientcard_label_name,
		clientcard_label_preview,
		clientcard_label_retrieve,
		clientcard_label_surname,
		clientcard_more_credits_label,
		clientcard_no_deals_available_text,
		clientcard_no_vouchers_available_text,
		clientcard_photo_button_choose,
		clientcard_photo_button_choose_or_take,
		clientcard_photo_button_take,
		clientcard_preview_title,
		clientcard_qr_alert_credits_added_button_ok,
		clientcard_qr_alert_credits_added_text,
		clientcard_qr_alert_credits_added_title,
		clientcard_qr_alert_fail_title,
		clientcard_tab_deals,
		clientcard_tab_myclientcard,
		clientcard_voucher_alert_buy_button_OK,
		clientcard_voucher_alert_buy_button_cancel,
		clientcard_voucher_alert_buy_text,
		clientcard_voucher_alert_buy_title,
		clientcard_voucher_alert_nocredits,
		clientcard_voucher_alert_nocredits_button_ok,
		clientcard_voucher_alert_remove_button_no,
		clientcard_voucher_alert_remove_button_yes,
		clientcard_voucher_alert_remove_text,
		clientcard_voucher_alert_use_button_OK,
		clientcard_voucher_alert_use_button_cancel,
		clientcard_voucher_alert_use_text,
		clientcard_voucher_button_purchase,
		clientcard_voucher_button_use,
		clientcard_voucher_credits_label,
		clientcard_voucher_label_remove,
		clientcard_vouchers_section_title,
		contact_alert_request_sent_ok,
		contact_alert_request_sent_text,
		contact_alert_request_sent_title,
		contact_button_send,
		contact_form_alert_fail_button_ok,
		contact_form_alert_fail_text,
		contact_form_alert_fail_title,
		contact_form_alert_unknownemail_button_ok,
		contact_form_alert_unknownemail_text,
		contact_form_alert_unknownemail_title,
		contact_form_label_email,
		contact_form_label_text,
		contact_notifications_fail_button_ok,
		contact_notifications_fail_text,
		contact_notifications_fail_text_off,
		contact_notifications_fail_title,
		contact_notifications_label,
		contact_notifications_label_text,
		contact_notifications_off_button_ok,
		contact_notifications_off_text_android,
		contact_notifications_off_title,
		contact_notifications_on_button_ok,
		contact_notifications_on_text_android,
		contact_notifications_on_title,
		demo_alert_functionality_error_button_label,
		demo_alert_functionality_error_text_label,
		demo_alert_functionality_error_title_label,
		demo_alert_signup_existing_email_text_label,
		documents_alert_share_save,
		documents_empty_text_label,
		documents_folder_empty_text_label,
		documents_share_email_subject,
		documents_share_email_text,
		documents_toast_save,
		general_alert_button_ok,
		general_alert_close_app_btn_neg,
		general_alert_close_app_btn_pos,
		general_alert_close_app_text,
		general_alert_close_app_title,
		general_alert_download_complete,
		general_alert_download_failed,
		general_alert_errorserver_button_ok,
		general_alert_errorserver_text,
		general_alert_errorserver_title,
		general_alert_loading,
		general_alert_no_gps_button,
		general_alert_no_gps_text,
		general_alert_no_gps_title,
		general_alert_noconnection_button_ok,
		general_alert_noconnection_button_retry,
		general_alert_noconnection_text,
		general_alert_noconnection_title,
		general_alert_text,
		general_alert_title,
		general_alert_update_button_update,
		general_button_close,
		general_location_alert_save_noaccess_text,
		general_location_alert_save_noaccess_title,
		general_sms_title,
		home_deal_voucher_terms,
		home_deal_voucher_terms_agree,
		home_deal_voucher_terms_error_button_ok,
		home_deal_voucher_terms_error_text,
		home_deal_voucher_terms_error_title,
		images_alert_save_failed,
		images_alert_save_succeeded,
		images_alert_share_Twitter,
		images_alert_share_email,
		images_alert_share_facebook,
		images_amount,
		images_open_title,
		images_share_email,
		images_share_email_subject,
		images_share_email_subject_notitle,
		images_share_email_text,
		images_share_facebook,
		images_share_facebook_text,
		images_share_save,
		images_share_twitter,
		images_share_twitter_text,
		images_toast_save,
		list_actionbutton_address,
		list_actionbutton_call,
		list_actionbutton_email,
		list_button_map_title,
		webview_alert_reload;
	}
}
