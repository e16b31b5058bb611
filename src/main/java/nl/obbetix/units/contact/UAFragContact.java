/*
 * Shows a unit's contact list with a newsletter form, a notification switch and a set of share
 * buttons, all inside one list view. onCreate fetches the model, inflates the three footer views
 * once and gets the preferences. onCreateView inflates the layout, injects the views and calls
 * initUnit, which fills the list, wires the footers and share buttons and takes over the back
 * button. The newsletter form and the notification switch each post a JSON request and handle the
 * reply in a Handler callback, showing a success or failure alert. In demo mode every networked or
 * sharing action shows an unsupported alert instead.
 */
package nl.obbetix.units.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.amulyakhare.textdrawable.TextDrawable;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAEditText;
import nl.obbetix.custom.UAIconButton;
import nl.obbetix.custom.UATextView;
import nl.obbetix.geocoder.UAAddress;
import nl.obbetix.geocoder.UAGeocodeLocator;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.SmsShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class UAFragContact extends Unit {
    private static final String TAG = UAFragContact.class.getName();
    public static final String UNIT_TYPE = "contact";

    /**
     * Preference key holding the user's notification choice; when the key is absent it is created
     * as true the first time the switch is set up.
     */
    private static final String CONTACT_NOTIFICATIONS = "contact-notif";
    /**
     * This reply key is read by both the newsletter and the notification handlers.
     */
    private static final String CONTACT_NEWS_JSON_RESPONSE_TAG = "success";
    private static final String CONTACT_NEWS_JSON_UNITUID_TAG = "unit_uid";
    private static final String CONTACT_NEWS_JSON_EMAIL_TAG = "email";
    private static final String CONTACT_NEWS_JSON_COMMENT_TAG = "comment";
    private static final String CONTACT_NOTIF_DEVICE_UID_TAG = "device_uid";
    private static final String CONTACT_NOTIF_STATE_TAG = "state";

    private UAModelContact contactModel;

    /**
     * Injected again on each onCreateView, so it refers to the list of the current view only.
     */
    @InjectView(R.id.contactList)
    ListView contactsLV;
    /**
     * The three footer views are inflated once in onCreate and reused each time the view is
     * rebuilt.
     */
    private View newsletter;
    private View notifications;
    private View footer;
    /**
     * Kept as a field so the notification reply handler can detach its listener before restoring
     * its state.
     */
    private SwitchButton notifSwitch;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Last address appended to the comment field by getCurrentLocation.
     */
    private String currentAddress;

    @InjectView(R.id.contactShareEmail) FloatingActionButton eButton;
    @InjectView(R.id.contactShareFacebook) FloatingActionButton fButton;
    @InjectView(R.id.contactShareSms) FloatingActionButton sButton;
    @InjectView(R.id.contactShareTwitter) FloatingActionButton tButton;
    /**
     * The menu holds the four share buttons; the replacement button expands and collapses it.
     */
    @InjectView(R.id.menuShare) FloatingActionsMenu originalMenu;
    @InjectView(R.id.replacementButton)FloatingActionButton replacementButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The unit model is used when it is a contact model; otherwise a contact model is
            // looked up by the unit type.
            contactModel = (UAModelContact)getUnitModel();
        } catch (ClassCastException e) {
            contactModel = (UAModelContact) getUnitModelManager().getUnitModelByType(UNIT_TYPE);
        }

        setNewsletterLayout();
        setNotificationsLayout();
        setFooterPadding();

        // Fetched here, after onCreate, and read later by initNotifications; a null value there
        // makes it fetch them again.
        preferences = getPreferences();
        editor = getPreferenceEditor();
    }
    private void setNewsletterLayout() {
        newsletter = getActivity().getLayoutInflater().inflate(R.layout.contact_newsletter, null);
    }
    private void setNotificationsLayout() {
        notifications = getActivity().getLayoutInflater().inflate(R.layout.contact_notifications, null);
    }
    private void setFooterPadding() {
        footer = getActivity().getLayoutInflater().inflate(R.layout.contact_footer, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_unit, container, false);
        setBackground();
        setNavigationParams();
        // Injection must come before initUnit, which uses contactsLV, the share buttons and the
        // menu.
        ButterKnife.inject(this, rootView);
        initUnit();

        ((Template)getActivity()).getUaNavigation().hideUnitLoader();

        return rootView;
    }

    @Override
    protected void initUnit() {
        List<UAContactItem> contactList = contactModel.getContacts();
        // The adapter sends a message whose obj is the chosen contact; a null contact is ignored,
        // otherwise the contact is put under "contactItems" and the map unit is opened with it.
        Handler mapHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Bundle bundle = new Bundle();
                UAContactItem contact = (UAContactItem) message.obj;
                // Open the map for the selected contact
                if(contact != null){
                    bundle.putParcelable("contactItems", contact);
                    navigateTo(new UAFragContactMap(), bundle, true, true);
                }
                return false;
            }
        });
        UAAdapterContact adapter;
        // A null or empty list gives an adapter with no items and no map handler.
        if(contactList != null && contactList.size() > 0) {
            adapter = new UAAdapterContact(getActivity(), contactList, mapHandler);
        } else {
            adapter = new UAAdapterContact(getActivity(), null, null);
            RelativeLayout layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.contact_item, null).findViewById(R.id.contactItemRoot);
            layout.setVisibility(View.GONE);
        }

        initNewsletter();
        initSharing();
        initNotifications();

        // Footers are added only to a list with none yet, so running initUnit again on the same
        // list does not add them twice; they are also added before setAdapter, which older Android
        // versions require.
        if(contactsLV.getFooterViewsCount() == 0) {
            contactsLV.addFooterView(newsletter, null, false);
            contactsLV.addFooterView(notifications, null, false);
            contactsLV.addFooterView(footer, null, false);
        }

        contactsLV.setAdapter(adapter);

        //set onBackPressedListener
        ((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                if (originalMenu.isExpanded()) {
                    originalMenu.collapse();
                }else{
                    backPressed();
                }
            }
        });
    }

    /**
     * Fills the newsletter footer with localized text and hints and wires its location and send
     * buttons.
     */
    private void initNewsletter() {
        //Newsletter item
        UATextView newsletterText = (UATextView)newsletter.findViewById(R.id.contactNewsletterText);
        newsletterText.setText(contactModel.getNewsletterText());
        UAEditText email = (UAEditText)newsletter.findViewById(R.id.contactNewsletterEmail);
        email.setHint(getLanguageString(UALanguage.UALang.contact_form_label_email));
        final UAEditText body = (UAEditText)newsletter.findViewById(R.id.contactNewsletterBody);
        body.setHint(getLanguageString(UALanguage.UALang.contact_form_label_text));
        UAIconButton currentLocationBtn = (UAIconButton)newsletter.findViewById(R.id.contactLocationBtn);
        currentLocationBtn.getLeftIcon().setText(getResources().getString(R.string.ft_location));
        currentLocationBtn.getLeftIcon().setTextSize(16);
        currentLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCurrentLocation(body);
            }
        });
        // When comments are not allowed the body and the location button are hidden, but the send
        // button still sends whatever text the body holds.
        if (!contactModel.getNewsletterCommentAllowed()){
            body.setVisibility(View.GONE);
            currentLocationBtn.setVisibility(View.GONE);
        }
        UAButton sendBtn = (UAButton)newsletter.findViewById(R.id.contactSendBtn);
        sendBtn.setText(getLanguageString(UALanguage.UALang.contact_button_send));
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isDemo()) {
                    // Only an empty address is rejected here; text of spaces counts as filled and
                    // is sent as typed.
                    if(!email.getText().toString().isEmpty()){
                        // The fields are cleared only when the server confirms; after a failure
                        // they keep what the user typed.
                        sendNewsletter(email.getText().toString(), body.getText().toString());
                    }else{
                        UAMessage.showAlert(
                                getActivity(),
                                getLanguageString(UALanguage.UALang.contact_form_alert_unknownemail_title),
                                getLanguageString(UALanguage.UALang.contact_form_alert_unknownemail_text),
                                getLanguageString(UALanguage.UALang.contact_form_alert_unknownemail_button_ok),
                                null
                        );
                    }
                }else {
                    showDemoUnsupportedMessage();
                }
            }
        });
    }

    /**
     * Sets the switch from the stored choice and then attaches its listener. It also runs again
     * from the failure path of setNotificationState.
     */
    private void initNotifications() {
        this.getActivity().getSharedPreferences("demo", Context.MODE_PRIVATE);
        //Notifications item

        UATextView notifText = (UATextView)notifications.findViewById(R.id.contactNotifHeaderText);
        String appName = getUAModel().getAppName();
        String notifcationText = getUALanguage().getStringWithPlaceholder(UALanguage.UALang.contact_notifications_label_text, new String[]{appName});
        notifText.setText(notifcationText);
        UATextView switchTitle = (UATextView)notifications.findViewById(R.id.contactNotifSwitchTitle);
        // Two ways of filling in the app name are used here: a placeholder lookup for the header
        // and String.format for the switch label.
        String notificationLabel = String.format(getLanguageString(UALanguage.UALang.contact_notifications_label), appName);
        switchTitle.setText(notificationLabel);
        notifSwitch = (SwitchButton)notifications.findViewById(R.id.contactNotifSwitch);

        // In demo mode the switch shows off and nothing is stored.
        if(isDemo()) {
            notifSwitch.setChecked(false);

        }else {
            //Get preferences
            if(preferences != null) {
                if(preferences.contains(CONTACT_NOTIFICATIONS)) {
                    boolean state = preferences.getBoolean(CONTACT_NOTIFICATIONS, false);
                    if(state) {
                        notifSwitch.setChecked(true);
                    }else {
                        notifSwitch.setChecked(false);
                    }
                }else {
                    // No stored value yet: notifications start on, and that choice is saved at
                    // once.
                    notifSwitch.setChecked(true);
                    editor.putBoolean(CONTACT_NOTIFICATIONS, true);
                    editor.commit();
                }
            }else {
                preferences = getPreferences();
                editor = getPreferenceEditor();
                notifSwitch.setChecked(true);
                editor.putBoolean(CONTACT_NOTIFICATIONS, true);
                editor.commit();
            }
        }

        // The listener is attached only after setChecked above, so the initial state does not
        // itself trigger a request.
        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(isDemo()) {
                    showDemoUnsupportedMessage();
                }else {
                    // Do something when switch state is changed
                    setNotificationState(checked);
                }
            }
        });
    }

    /**
     * Styles the replacement button first, then the four share buttons, each hidden when its
     * channel is not allowed.
     */
    private void initSharing() {
        setReplacementButton();
        setTwitterButton();
        setFacebookButton();
        setEmailButton();
        setSmsButton();
    }
    private void setReplacementButton() {
        // Brought to the front so it draws over the share menu it toggles.
        replacementButton.bringToFront();
        Typeface mTypeface = Typeface.createFromAsset(getActivity().getAssets(), Fontastic.getFontName());
        TextDrawable ReplacementDraw = TextDrawable.builder()
                .beginConfig()
                .useFont(mTypeface)
                .fontSize((int)getResources().getDimension(R.dimen.textDrawable_size))
                .textColor(getResources().getColor(R.color.white))
                .endConfig()
                .buildRound(this.getString(R.string.ft_share), getResources().getColor(R.color.transparent));

        replacementButton.setIconDrawable(ReplacementDraw);
        replacementButton.setColorPressed(getColorSchemeModel().getButtPressedBG());
        replacementButton.setColorNormal(getColorSchemeModel().getButtDefaultBG());

        // With no channel allowed, neither the menu nor its toggle is shown.
        if(!canShareByEmail() && !canShareByFacebook() && !canShareByTwitter() && !canShareBySms()){
            originalMenu.setVisibility(View.GONE);
            replacementButton.setVisibility(View.GONE);
        }
    }

    /**
     * All five buttons come here through the injected listeners; at most one branch below matches
     * the clicked id.
     */
    @OnClick({R.id.contactShareEmail,R.id.contactShareFacebook,R.id.contactShareTwitter,R.id.contactShareSms,R.id.replacementButton})
    public void submit(View view) {

        if (view.getId() == R.id.replacementButton){
            if (originalMenu.isExpanded()){
                originalMenu.collapse();
            }else{
                originalMenu.expand();
            }
        }
        // Each share button closes the menu before starting its share, or before the demo alert,
        // so the menu is not left open behind it.
        if (view.getId() == R.id.contactShareSms) {
            if (originalMenu != null) {
                originalMenu.collapse();
            }
            if(!isDemo()) {
                SmsShare sms =new SmsShare(getActivity());
                sms.shareApp();
            }else{
                showDemoUnsupportedMessage();
            }
        }
        if (view.getId() == R.id.contactShareTwitter) {
            if (originalMenu != null) {
                originalMenu.collapse();
            }
            if(!isDemo()) {
                TwitterShare twitter = new TwitterShare(getActivity());
                twitter.shareApp();
            }else{
                showDemoUnsupportedMessage();
            }
        }
        if (view.getId() == R.id.contactShareFacebook) {
            if (originalMenu != null) {
                originalMenu.collapse();
            }
            if(!isDemo()) {
                FacebookShare facebook = new FacebookShare(getActivity());
                facebook.shareApp();
            }else{
                showDemoUnsupportedMessage();
            }
        }
        if (view.getId() == R.id.contactShareEmail) {
            if (originalMenu != null) {
                originalMenu.collapse();
            }
            if(!isDemo()) {
                EmailShare email = new EmailShare(getActivity());
                email.shareApp();
            }else{
                showDemoUnsupportedMessage();
            }
        }

    }

    private void setSmsButton() {
        Typeface mTypeface = Typeface.createFromAsset(getActivity().getAssets(), Fontastic.getFontName());
        // SMS uses a round icon like the replacement button; Facebook, Twitter and email below use
        // rectangular ones.
        TextDrawable smsDraw = TextDrawable.builder()
                .beginConfig()
                .useFont(mTypeface)
                .textColor(getResources().getColor(R.color.white))
                .fontSize((int) getResources().getDimension(R.dimen.textDrawable_size))
                .endConfig().buildRound(this.getString(R.string.ft_sms), getResources().getColor(R.color.transparent));

        sButton.setIconDrawable(smsDraw);
        sButton.setColorNormal(getResources().getColor(R.color.sms));
        sButton.setColorPressed(getResources().getColor(R.color.sms_selected));
        sButton.setTitle(getLanguageString(UALanguage.UALang.general_sms_title));

        // Each share button is styled before this check and hidden only after, so a hidden button
        // is still fully set up.
        if(!canShareBySms()){
            sButton.setVisibility(View.GONE);
        }
    }
    private void setFacebookButton() {
        Typeface mTypeface = Typeface.createFromAsset(getActivity().getAssets(), Fontastic.getFontName());
        TextDrawable facebookDraw = TextDrawable.builder()
                .beginConfig()
                .useFont(mTypeface)
                .textColor(getResources().getColor(R.color.white))
                .fontSize((int)getResources().getDimension(R.dimen.textDrawable_size))
                .endConfig().buildRect(this.getString(R.string.ft_facebook), getResources().getColor(R.color.transparent));

        fButton.setIconDrawable(facebookDraw);
        fButton.setColorNormal(getResources().getColor(R.color.com_facebook_blue));
        fButton.setColorPressed(getResources().getColor(R.color.facebook_selected));
        fButton.setTitle(getLanguageString(UALanguage.UALang.images_alert_share_facebook));

        if(!canShareByFacebook()){
            fButton.setVisibility(View.GONE);
        }
    }
    private void setTwitterButton() {
        Typeface mTypeface = Typeface.createFromAsset(getActivity().getAssets(), Fontastic.getFontName());
        TextDrawable twitterDraw = TextDrawable.builder()
                .beginConfig()
                .useFont(mTypeface)
                .textColor(getResources().getColor(R.color.white))
                .fontSize((int)getResources().getDimension(R.dimen.textDrawable_size))
                .endConfig().buildRect(this.getString(R.string.ft_twitter), getResources().getColor(R.color.transparent));

        tButton.setIconDrawable(twitterDraw);
        tButton.setColorNormal(getResources().getColor(R.color.twitter));
        tButton.setColorPressed(getResources().getColor(R.color.twitter_selected));
        tButton.setTitle(getLanguageString(UALanguage.UALang.images_alert_share_Twitter));

        if(!canShareByTwitter()){
            tButton.setVisibility(View.GONE);
        }
    }
    private void setEmailButton() {
        Typeface mTypeface = Typeface.createFromAsset(getActivity().getAssets(), Fontastic.getFontName());
        TextDrawable emailDraw = TextDrawable.builder()
                .beginConfig()
                .useFont(mTypeface)
                .textColor(getResources().getColor(R.color.white))
                .fontSize((int)getResources().getDimension(R.dimen.textDrawable_size))
                .endConfig().buildRect(this.getString(R.string.ft_email), getResources().getColor(R.color.transparent));

        eButton.setIconDrawable(emailDraw);
        eButton.setColorNormal(getResources().getColor(R.color.gmail));
        eButton.setColorPressed(getResources().getColor(R.color.gmail_selected));
        eButton.setTitle(getLanguageString(UALanguage.UALang.images_alert_share_email));

        if(!canShareByEmail()){
            eButton.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the address and comment for this unit. The handler treats arg1 == 1 as a reply
     * carrying a JSONObject. Any other arg1 (an error answer or none) shows the fail alert.
     */
    private void sendNewsletter(String email, String comment) {
            try {
                Handler newsHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        {
                            try {
                                // The && stops before the cast when arg1 is not 1, so obj is read
                                // as a JSONObject only for a reply.
                                if(message.arg1 == 1 && ((JSONObject) message.obj).getBoolean(CONTACT_NEWS_JSON_RESPONSE_TAG)) {
                                    ((UAEditText) newsletter.findViewById(R.id.contactNewsletterEmail)).setText("");
                                    ((UAEditText) newsletter.findViewById(R.id.contactNewsletterBody)).setText("");
                                    UAMessage.showAlert(
                                            getActivity(),
                                            getLanguageString(UALanguage.UALang.contact_alert_request_sent_title),
                                            getLanguageString(UALanguage.UALang.contact_alert_request_sent_text),
                                            getLanguageString(UALanguage.UALang.contact_alert_request_sent_ok),
                                            null
                                    );
                                }else {
                                    UAMessage.showAlert(
                                            getActivity(),
                                            getLanguageString(UALanguage.UALang.contact_form_alert_fail_title),
                                            getLanguageString(UALanguage.UALang.contact_form_alert_fail_text),
                                            getLanguageString(UALanguage.UALang.contact_form_alert_fail_button_ok),
                                            null
                                    );
                                }
                            } catch(JSONException e) {
                                // A reply without a boolean "success" throws here and is only
                                // logged, so no alert appears and the fields keep their text.
                                UALogger.logException(TAG, e);
                            }
                        }
                        return false;
                    }
                });


                //make object for request
                JSONObject newsJson = new JSONObject();
                // The request body carries the unit uid, the address and the comment, which may be
                // empty.
                newsJson.put(CONTACT_NEWS_JSON_UNITUID_TAG, contactModel.getUnitUid());
                newsJson.put(CONTACT_NEWS_JSON_EMAIL_TAG, email);
                newsJson.put(CONTACT_NEWS_JSON_COMMENT_TAG, comment);

                // The reply comes back through newsHandler, not as a return value.
                ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.newsletter_url), getActivity(), newsJson, "basic", newsHandler);
            } catch(JSONException e) {
                UALogger.logException(TAG, e);
            }
    }

    /**
     * The preference is written before the server answers. A failed or unsuccessful request puts
     * the stored value and the switch back.
     */
    private void setNotificationState(final boolean state) {
        //Save prefs
        editor.putBoolean(CONTACT_NOTIFICATIONS, state);
        // commit writes synchronously, so the new choice is stored before the request is even
        // built.
        editor.commit();

        //Notify api
        try {
            JSONObject notifJson = new JSONObject();
            // The device uid ties the on or off state to this device on the server side.
            String deviceUid = UAModel.getInstance(getActivity()).getDeviceUid();
            notifJson.put(CONTACT_NOTIF_DEVICE_UID_TAG, deviceUid);
            notifJson.put(CONTACT_NOTIF_STATE_TAG, state);

            Handler notifHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // An error answer (arg1 0) or no answer (-1) fails like "success": false.
                    {
                        try {
                            // Success needs both arg1 == 1 and "success": true; the state flag
                            // then chooses the on or off alert.
                            if(message.arg1 == 1 && ((JSONObject) message.obj).getBoolean(CONTACT_NEWS_JSON_RESPONSE_TAG)) {
                                if(state) {
                                    //On
                                    UAMessage.showAlert(
                                            getActivity(),
                                            getLanguageString(UALanguage.UALang.contact_notifications_on_title),
                                            getLanguageString(UALanguage.UALang.contact_notifications_on_text_android),
                                            getLanguageString(UALanguage.UALang.contact_notifications_on_button_ok),
                                            null
                                    );
                                    return true;
                                }else {
                                    //Off
                                    String appName = getUAModel().getAppName();
                                    String notificationOffString = getUALanguage().getStringWithPlaceholder(UALanguage.UALang.contact_notifications_off_text_android,new String[]{appName});
                                    UAMessage.showAlert(
                                            getActivity(),
                                            getLanguageString(UALanguage.UALang.contact_notifications_off_title),
                                            notificationOffString,
                                            getLanguageString(UALanguage.UALang.contact_notifications_off_button_ok),
                                            null
                                    );
                                    return true;
                                }
                            }else {
                                //Fail: the switch and the stored choice go back
                                notifSwitch.setOnCheckedChangeListener(null);
                                // Writing !state undoes the earlier write; initNotifications then
                                // reads this value and sets the switch to match, then attaches the
                                // listener again.
                                editor.putBoolean(CONTACT_NOTIFICATIONS, !state);
                                editor.commit();
                                initNotifications();
                                if(state) {
                                    UAMessage.showAlert(
                                            getActivity(),
                                            getLanguageString(UALanguage.UALang.contact_notifications_on_title),
                                            getLanguageString(UALanguage.UALang.contact_notifications_fail_text_off),
                                            getLanguageString(UALanguage.UALang.contact_notifications_on_button_ok),
                                            null
                                    );
                                }else{
                                    UAMessage.showAlert(
                                            getActivity(),
                                            getLanguageString(UALanguage.UALang.contact_notifications_fail_title),
                                            getLanguageString(UALanguage.UALang.contact_notifications_fail_text),
                                            getLanguageString(UALanguage.UALang.contact_notifications_fail_button_ok),
                                            null
                                    );
                                }
                            }
                        } catch(JSONException e) {
                            // A reply without "success" only logs here, so the stored choice and
                            // the switch keep the new value.
                            UALogger.logException(TAG, e);
                        }
                    }
                    return false;
                }
            });
            ApiRequest.makeRequestForResponse(true,
                    getString(R.string.base_api_url) + getString(R.string.notification_toggle_url),
                    getActivity(), notifJson,
                    "basic",
                    notifHandler
            );
        } catch(JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Asks the geocode locator for the current address and appends it to the given field, with a
     * spinner shown while waiting.
     */
    protected void getCurrentLocation(final UAEditText edit) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        final Handler locationHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                UAAddress address = (UAAddress)msg.obj;
                String displayText = edit.getText().toString();
                String newAddress = address.getFormattedAddress();
                //If address already seems to exist, dont replace
                if(!displayText.contains(newAddress.substring(0, Math.min(10, newAddress.length())))) {
                    currentAddress = newAddress;
                    // An empty field takes the address alone; otherwise it goes on a new line
                    // after the existing text.
                    if(displayText.equals("")){
                        displayText = currentAddress;
                    }else{
                        displayText = displayText + "\n" + currentAddress;
                    }
                    //Update edit text
                    edit.setText(displayText);
                }
                // The spinner is dismissed whether or not the text changed.
                pDialog.dismiss();
                return false;
            }
        });

        // In demo mode no location is requested and a no-access alert shows instead.
        if(!isDemo()) {
            pDialog.setMessage(getLanguageString(UALanguage.UALang.general_alert_loading));
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(true);
            pDialog.show();

            UAGeocodeLocator locator = new UAGeocodeLocator(getActivity());
            locator.makeCurrentLocation(locationHandler);
        }else {
            UAMessage.showAlert(
                    getActivity(),
                    getLanguageString(UALanguage.UALang.general_location_alert_save_noaccess_title),
                    getUALanguage().getStringWithPlaceholder(UALanguage.UALang.general_location_alert_save_noaccess_text, new String[]{getUAModel().getAppName()}),
                    getLanguageString(UALanguage.UALang.demo_alert_functionality_error_button_label),
                    null
            );
        }
    }
}
