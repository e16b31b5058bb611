/*
 * Lets a user who is not yet activated type a client code and exchange it for an activated
 * account. onCreate resolves the clientcard model, and onCreateView inflates the layout and calls
 * initUnit. For a user who is already activated, initUnit leaves at once; otherwise it wires up
 * the title, the code field, the activate button and the logo. The GO key and the button both lead
 * to activate(), which refuses an empty field, shows the progress dialog and posts the code and
 * device uid through migrateUser(). On a successful reply the user is stored, vouchers and deals
 * are refreshed, and initUnit runs again, this time taking the activated branch.
 */
package nl.obbetix.units.clientcard;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAEditText;
import nl.obbetix.custom.UAProgressDialog;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.helpers.UAUserMigrate;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client card unit that shows the code entry form. Its state is set in onCreate (arguments and
 * model) and in initUnit (views and userVnD).
 */
public class UAFragClientcardActivation extends Unit {

    private static final String TAG = "UAFragClientcardActivation.class";
    public static final String ACTIVATION = "Activation";

    public static final String USER_UID = "user_uid";
    /**
     * JSON keys of the body that migrateUser() posts: the code as typed and this device's uid from
     * UAModel.
     */
    public static final String DEVICE_UID = "device_uid";
    public static final String CLIENTCODE = "clientcode";

    // JSON Node names
    private static final String JSON_SUCCESS = "success";

    /**
     * Each setClientCodeView() call points it at the most recently inflated field.
     */
    private UAEditText activationCode;
    /**
     * Built once in each onCreateView; each show() returns the ProgressDialog kept in pDialog,
     * which the reply handler dismisses.
     */
    private UAProgressDialog progDialog;
    private ProgressDialog pDialog;

    /**
     * Set by setUnitModel in onCreate; its uid goes to requestServerUpdate after a successful
     * migration.
     */
    private UAModelClientcard clientCardModel;
    private Bundle mBundle;
    private UserVouchersAndDeals userVnD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when no arguments were given; setUnitModel and initUnit both check for null
        // before they read keys.
        mBundle = getArguments();

        setUnitModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cc_code_activate, container, false);
        setNavigationParams();
        progDialog = UAProgressDialog.init(getActivity(), null);

        initUnit();

        return rootView;
    }

    @Override
    protected void initUnit() {
        // An activated user never sees the form. Coming from the home register flow (the
        // UAFragHome:userRegister key), the unit goes back; otherwise it replaces the primary unit
        // with the registered card. The update handler in migrateUser calls initUnit again, so
        // this branch is also where a freshly activated user ends up.
        if(getUserModel().getActivated()){
            if(mBundle != null && mBundle.containsKey("UAFragHome:userRegister")){
                backPressed();
            } else {
                navigateWithNewPrimary(new UAFragClientcardRegistered(), null, false);
            }
        } else {

            setBackgroundColour(Color.WHITE);
            setUnitTitle(getLanguageString(UALang.clientcard_activate_title));

            // Fetched only on the form branch, which is the only path into migrateUser, so it is
            // set before the reply handler reads it.
            userVnD = UserVouchersAndDeals.getInstance(getActivity());

            setViewTitle();
            setClientCodeView();
            setActivateButton();
            setLogo();

            ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
                public void doBack() {
                    backPressed();
                }
            });
        }
    }

    private void setViewTitle(){
        UATextView cca_tv_text = (UATextView) rootView.findViewById(R.id.cca_tv_text);
        cca_tv_text.setText(getLanguageString(UALang.clientcard_label_retrieve));
    }

    private void setClientCodeView(){

        activationCode = (UAEditText) rootView.findViewById(R.id.cca_code);
        activationCode.setHint(getLanguageString(UALang.clientcard_label_code));
        activationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Only the GO action activates, and as the button does, never in demo mode. Other
                // actions return false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if(!isDemo())
                        activate();
                    else {
                        showDemoUnsupportedMessage();
                    }
                    hideSoftKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

    }

    private void setLogo(){
        ImageView headerLogo = (ImageView) rootView.findViewById(R.id.cca_header_image);
        // Loads the app logo asynchronously and fits it inside an 800 by 800 box without cropping.
        Picasso
                .with(getActivity())
                .load(getResourcesModel().getLogoUrl())
                .resize(800,800)
                .centerInside()
                .into(headerLogo);
        LinearLayout logoWrapper = (LinearLayout) rootView.findViewById(R.id.cca_header_wrapper);
        // The wrapper takes the scheme's logo background colour, so the space around a logo that
        // does not fill the box matches it.
        logoWrapper.setBackgroundColor(getColorSchemeModel().getLogoBGColour());
    }

    /**
     * Same outcome as the field's GO action (activate, or the demo message in demo mode), but it
     * does not hide the keyboard.
     */
    private void setActivateButton(){
        UAButton activateButton = (UAButton) rootView.findViewById(R.id.cca_btn_activate);
        activateButton.setText(getLanguageString(UALang.clientcard_button_activate));
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDemo())
                    activate();
                else {
                    showDemoUnsupportedMessage();
                }
            }
        });
    }

    private void activate(){
        // Only an exactly empty string is refused here; the text is not trimmed, so a code made of
        // spaces is sent as typed.
        if (activationCode.getText().toString().isEmpty()) {
            UAMessage.showAlert(getActivity(), getLanguageString(UALang.clientcard_alert_clientcode_invalid_title), getLanguageString(UALang.clientcard_alert_inputmissing_clientcode_text),
                    getLanguageString(UALang.clientcard_alert_inputmissing_button_ok), null);
        } else {
            // Shown here and dismissed at the end of the reply handler, whatever the outcome.
            pDialog = progDialog.show();
            migrateUser();
        }
    }

    /*
    *   ObbeTix API Requests
    * */

    private void migrateUser(){
        // Created on the calling UI thread, so replies are handled there. arg1 gives the outcome:
        // 1 puts the JSON reply in obj, 0 puts an ApiRequest.ApiError there, and any other value
        // shows the generic server error.
        Handler activatorHandler = new Handler(){
            public void handleMessage(Message msg) {
                if(msg.arg1 == 1) {
                    JSONObject obj = (JSONObject)msg.obj;
                    try {
                        // Read before success is checked. A reply without "user" lands in the
                        // catch, is only logged, and the dialog still closes.
                        final JSONObject userObj = obj.getJSONObject("user");
                        if(obj.getBoolean(JSON_SUCCESS)){

                            UALogger.log(TAG, "User: " + userObj.toString(), UALogger.DEBUG);
                            // Only when the user is stored does the vouchers and deals refresh
                            // start. Its handler re-runs initUnit, which now sees an activated
                            // user and moves on.
                            if(UAUserMigrate.setUser(getActivity(), userObj)){
                                Handler handler = new Handler() {
                                    public void handleMessage(Message msg) {
                                        initUnit();
                                    }
                                };
                                userVnD.requestServerUpdate(handler, UserModel.getInstance(getActivity()).getUserUid(), clientCardModel.getUid());
                            } else {
                                UAMessage.showErrorSnackbar(getActivity(), getLanguageString(UALang.clientcard_qr_alert_fail_title), Snackbar.SnackbarDuration.LENGTH_LONG.getDuration());
                            }
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }
                else if(msg.arg1 == 0) {
                    ApiRequest.ApiError error = (ApiRequest.ApiError)msg.obj;
                    // A null error key falls back to the general server text; any other key is
                    // looked up as a language string.
                    UAMessage.showAlert(getActivity(),getLanguageString(UALang.general_alert_errorserver_title),
                            (error.getKey() == null) ? getLanguageString(UALang.general_alert_errorserver_text) : getLanguageString(error.getKey()),
                            getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                } else {
                    UAMessage.showAlert(getActivity(),getLanguageString(UALang.general_alert_errorserver_title),
                            getLanguageString(UALang.general_alert_errorserver_text),
                            getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                }
                // Reached after every branch, including a caught JSONException, since the catch
                // does not rethrow.
                pDialog.dismiss();
            }
        };

        JSONObject userJson = new JSONObject();

        try {
            // A failed put is only logged, and the request still goes out with whatever fields
            // were added.
            userJson.put(CLIENTCODE, activationCode.getText().toString());
            userJson.put(DEVICE_UID, UAModel.getInstance(getActivity()).getDeviceUid());
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        // Full endpoint is the base API URL followed by the migrate path, both taken from string
        // resources.
        String url = getResources().getString(R.string.base_api_url) + getResources().getString(R.string.migrate_user_url);
        // Asynchronous; the answer arrives later through activatorHandler.
        ApiRequest.makeRequestForResponse(false, url, getActivity(), userJson, "basic", activatorHandler);
    }

    private void setUnitModel(){
        // A clientcard model passed in the arguments takes precedence. A parcelable of another
        // type logs a warning, calls backPressed and leaves clientCardModel null.
        if(mBundle != null && mBundle.containsKey("UAFragClientcard:model") && mBundle.getParcelable("UAFragClientcard:model") != null){

            Parcelable ccModel = mBundle.getParcelable("UAFragClientcard:model");
            if(ccModel instanceof UAModelClientcard){
                clientCardModel = mBundle.getParcelable("UAFragClientcard:model");
            } else {
                UALogger.log(TAG, "Trying to jump to clientcard with no/incorrect unit model", UALogger.WARNING);
                backPressed();
            }

        } else {
            try {
                // With no model in the arguments, the unit's own model is cast; if it is another
                // type, the ClassCastException falls back to the manager's model of type
                // "clientcard".
                clientCardModel = (UAModelClientcard) this.getUnitModel();
            }catch (ClassCastException e){
                clientCardModel = (UAModelClientcard) getUnitModelManager().getUnitModelByType("clientcard");
            }
        }
    }



}
