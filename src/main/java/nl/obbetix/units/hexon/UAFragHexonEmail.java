/*
 * Collects a contact request about one car, received under "car" in the arguments, and posts it as
 * JSON to the hexon email endpoint. initUnit fills the form, prefilling name, surname and email
 * from the user model, and wires the send button. Sending first runs the four validators in order.
 * Each validator copies its field into a member and shows an alert on failure, and the JSON is
 * built from those members, so validation must come first. The reply arrives through a Handler
 * that leaves the form and shows a success or failure toast.
 */
package nl.obbetix.units.hexon;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAEditText;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.AlertDialogHelper;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class UAFragHexonEmail extends Unit {

	private static final String TAG = UAFragHexonEmail.class.getName();
	private UAModelHexon hexonModel;

	private UAEditText nameText;
	private UAEditText surnameText;
	private UAEditText telephoneText;
	private UAEditText emailText;
	private UAEditText commentText;

	private ModelHexonCar car;

	private String name;
	private String surname;
	private String telephone;
	private String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Falls back to the model registered under type "hexon" when the unit model is of
			// another class.
			hexonModel = (UAModelHexon) getUnitModel();
		} catch (ClassCastException e) {
			hexonModel = (UAModelHexon) getUnitModelManager().getUnitModelByType("hexon");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		rootView = inflater.inflate(R.layout.hexon_email_view, container, false);
		setNavigationParams();
		rootView.setBackgroundColor(Color.WHITE);
		initUnit();
		return rootView;

	}

	@Override
	protected void initUnit() {
		((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
			@Override
			public void doBack() {
				backPressed();
			}
		});

		// Without arguments there is no car, so the fragment removes itself from the back stack
		// and none of the form fields are looked up.
		if (getArguments() == null) {
			getFragmentManager().popBackStack();
		} else {
			car = getArguments().getParcelable("car");

			nameText = (UAEditText) rootView.findViewById(R.id.hexon_email_name);
			nameText.setHint(getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_name));
			// Prefilled values stay editable, and fields with no stored value show only their
			// hint. Telephone and comment are never prefilled.
			if ((getUserModel().getFirstname() != null)) {
				nameText.setText(getUserModel().getFirstname());
			}

			surnameText = (UAEditText) rootView.findViewById(R.id.hexon_email_surname);
			surnameText.setHint(getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_surname));
			if (getUserModel().getLastname() != null) {
				surnameText.setText(getUserModel().getLastname());
			}

			telephoneText = (UAEditText) rootView.findViewById(R.id.hexon_email_telephone);
			telephoneText.setHint(getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_phone));

			emailText = (UAEditText) rootView.findViewById(R.id.hexon_email_emailaddress);
			emailText.setHint(getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_email));
			if (getUserModel().getEmail() != null) {
				emailText.setText(getUserModel().getEmail());
			}

			commentText = ((UAEditText) rootView.findViewById(R.id.hexon_email_text));
			commentText.setHint(getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_comment));

			setSendButton();

			setTextHeader();

		}

	}

	private void setTextHeader() {
		UATextView header = (UATextView) rootView.findViewById(R.id.hexon_email_header);

		// The title is inserted into the localised header text through its placeholder; without a
		// title the header is hidden but keeps its space in the layout.
		if (car.getTitle() != null) {
			header.setText(getUALanguage().getStringWithPlaceholder(UALanguage.UALang.catalog_hexon_contact_label_title, new String[] { car.getTitle() }));
			header.setTextColor(getActivity().getResources().getColor(R.color.text_primary));
		} else {
			header.setVisibility(View.INVISIBLE);
		}

	}

	private void setSendButton() {
		UAButton submitButt = (UAButton) rootView.findViewById(R.id.hexon_email_submit);
		submitButt.setText(getLanguageString(UALanguage.UALang.catalog_hexon_contact_send));
		submitButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendHexonEmail();
			}
		});
	}

	private void sendHexonEmail() {
		// The checks short-circuit, so only the first failing field shows an alert, and the
		// members for later fields keep their previous values.
		if (!nameIsValid() || !surnameIsValid() || !telephoneIsValid() || !emailIsValid()) {
			return;
		}


		final FragmentManager fm = getFragmentManager();
		// Create response handler to know if our email sending has succeeded.
		Handler hexonMailHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String toastString;
				// A reply after the user left the form closes nothing and shows nothing.
				if (!isAdded()) {
					return false;
				}
				// An arg1 of 1 means the mail was sent; any other value shows the failure text.
				if (msg.arg1 == 1) {
					toastString = getLanguageString(UALanguage.UALang.catalog_hexon_contact_send_succeeded);
				} else {
					toastString = getLanguageString(UALanguage.UALang.catalog_hexon_contact_send_failed);
				}

				// Both outcomes close the form by popping the back stack before the toast appears.
				fm.popBackStack();

				Toast confirmToast = Toast.makeText(getActivity(), toastString, Toast.LENGTH_LONG);
				confirmToast.setGravity(Gravity.CENTER, 0, 0);
				confirmToast.show();
				return false;
			}
		});

		// Create the object to send
		JSONObject obj = new JSONObject();
		// A JSONException is only logged, and the request below is still sent with whatever fields
		// were put before it.
		try {
			obj.put("title", car.getTitle());
			obj.put("kilometers", car.getKm());
			obj.put("shop", car.getShop());
			obj.put("brand", car.getBrand());
			obj.put("model", car.getModel());
			obj.put("price", car.getPrice());
			obj.put("type", car.getType());
			// name, surname, email and telephone were filled in by the validators that just
			// passed.
			obj.put("firstname", name);
			obj.put("lastname", surname);
			obj.put("email", email);
			obj.put("phone", telephone);
			// The comment is not validated and may be empty.
			obj.put("comments", commentText.getText().toString());
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}

		// Make the request
		ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.hexon_email_url) + UAModelHexon.getUnitUid(), getActivity(), obj, "basic", hexonMailHandler);

	}

	private boolean nameIsValid() {
		// Reads the field into the member used by sendHexonEmail; any non-empty text passes,
		// including text made only of spaces.
		name = nameText.getText().toString();
		boolean isValid;

		if (name.length() > 0) {
			isValid = true;
		} else {
			String okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_name_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_name_missing_text);
			// Tapping OK on the alert moves focus back to the name field through AlertDismisser.
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(nameText), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			isValid = false;
		}

		return isValid;
	}

	private boolean surnameIsValid() {
		surname = surnameText.getText().toString();
		boolean isValid;

		if (surname.length() > 0) {
			isValid = true;
		} else {
			String okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_surname_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_surname_missing_text);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(surnameText), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			isValid = false;
		}

		return isValid;
	}

	private boolean telephoneIsValid() {
		// Only emptiness is checked; the text is not tested as a phone number.
		telephone = telephoneText.getText().toString();
		boolean isValid;

		if (telephone.length() > 0) {
			isValid = true;
		} else {
			String okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_phone_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_phone_missing_text);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(telephoneText), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			isValid = false;
		}

		return isValid;
	}

	private boolean emailIsValid() {
		email = emailText.getText().toString();

		if (email.length() > 0) {
			Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
			Matcher matcher = emailPattern.matcher(email);
			if (matcher.find()) {
				return true;
			} else {
				String okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_email_invalid_button_ok);
				String errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_email_invalid_text);
				AlertDialogHelper dialog = new AlertDialogHelper();
				dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(emailText), null, null, null, null);
				dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
				return false;
			}
		} else {
			// An empty address gets its own "missing" alert, separate from the "invalid" alert
			// above.
			String okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_email_missing_button_ok);
			String errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_email_missing_text);
			AlertDialogHelper dialog = new AlertDialogHelper();
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(emailText), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}
	}

	private class AlertDismisser implements DialogInterface.OnClickListener {
		/**
		 * The field to focus after the alert's button is pressed; all four validators use this
		 * class, each passing its own field.
		 */
		UAEditText editText;

		public AlertDismisser(UAEditText editText) {
			this.editText = editText;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Returns the cursor to the field that failed, so the user can correct it straight
			// away.
			editText.requestFocus();
		}
	}
}
