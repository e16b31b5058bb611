/*
 * Shows a preview of the client card, with the user's picture, name and email painted in the
 * card's colours, and lets the user activate it. onCreate resolves the clientcard model, and
 * onCreateView draws the card through initUnit only when a model was found.
 * prepareClientCardColourScheme must run before the other card setters, because it fills ccs, the
 * scheme whose colours they read, and gives cardView its background. The activate button shows the
 * progress dialog and starts UAUserMigrate.register. A successful reply stores the user and
 * refreshes vouchers and deals, and checkClientcardRegistration then either goes back to the
 * register flow or moves on to the registered card.
 */
package nl.obbetix.units.clientcard;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nispok.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.ShapeMaker;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAProgressDialog;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.helpers.UAUserMigrate;
import nl.obbetix.logging.UALogger;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;
import nl.obbetix.units.generic.UAFragImageViewer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client card unit for users who are not yet activated. Card views are looked up inside cardView,
 * which initUnit finds before any setter runs.
 */
public class UAFragClientcardPreview extends Unit {

    private static final String TAG = UAFragClientcardPreview.class.getName();
    public static final String PREVIEW = "Preview";
    private static final String IMAGE = "image";

    /**
     * The card layout inside rootView. Most setters look up their views here rather than in
     * rootView, so it must be assigned before they run.
     */
    private View cardView;
    private UAModelClientcard clientCardModel;
    /**
     * Colour scheme of the clientcard model. It is null until prepareClientCardColourScheme
     * assigns it, and the separator, barcode, name, email and code setters all read it.
     */
    private ClientcardColourScheme ccs;
    private Bundle mBundle;
    /**
     * Created in onCreateView; the activate button's show() stores its dialog in pDialog, and
     * ccHandler dismisses it.
     */
    private UAProgressDialog progDialog;
    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();

        setUnitModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cc_preview, container, false);

        // Created before initUnit, so it exists by the time the activate button can be tapped.
        progDialog = UAProgressDialog.init(getActivity(), null);
        setNavigationParams();
        // A model of another type has already backed out in onCreate and left nothing to draw.
        if (clientCardModel != null) {
            initUnit();
        }
        return rootView;
    }

    @Override
    protected void initUnit() {
        // An activated user is sent on to the registered card screen.
        if(getUserModel().getActivated()){
            navigateWithNewPrimary(new UAFragClientcardRegistered(), null, true);
        }

        cardView = rootView.findViewById(R.id.ccp_card);

        setUnitTitle(getLanguageString(UALang.clientcard_preview_title));
        setBackgroundColour(Color.WHITE);

        // Must come first: it assigns ccs and sets cardView's background, and every setter after
        // it uses ccs.
        prepareClientCardColourScheme();
        setCard();
        setUserPicture();
        setName();
        setEmail();
        setClientcode();
        setClientcardEnlargeButton();
        setBarcode();
        setActivateButton();

        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            public void doBack() {
                backPressed();
            }
        });

    }

    private void setCard(){
        RelativeLayout cardHeader = (RelativeLayout) cardView.findViewById(R.id.card_header);
        // The header uses the app scheme's logo background colour, while the separator below takes
        // its colour from the card scheme.
        cardHeader.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[]{15, 15, 15, 15, 0, 0, 0, 0}, 0, null, getColorSchemeModel().getLogoBGColour()));

        RelativeLayout cardSeparator = (RelativeLayout) cardView.findViewById(R.id.card_separator);
        cardSeparator.setBackgroundColor(ccs.getSeparatorColour());

        UATextView cardPreviewHeader = (UATextView) rootView.findViewById(R.id.ccp_header_text);
        cardPreviewHeader.setText(getLanguageString(UALang.clientcard_label_preview));

        ImageView cardHeaderLogo = (ImageView) cardView.findViewById(R.id.card_logo);
        Picasso
                .with(getActivity())
                .load(getResourcesModel().getLogoUrl())
                .resize(800,800)
                .centerInside()
                .into(cardHeaderLogo);
    }

    private void setActivateButton(){
        // In demo mode the tap only shows the unsupported message, and no dialog or request is
        // started.
        UAButton activate = (UAButton) rootView.findViewById(R.id.ccp_btn_activate);
        activate.setText(getLanguageString(UALang.clientcard_button_activate));
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDemo()) {
                    pDialog = progDialog.show();
                    activateClientcard();
                }
                else {
                    showDemoUnsupportedMessage();
                }
            }
        });
    }

    private void setBarcode(){
        RelativeLayout barcodeWrapper = (RelativeLayout) cardView.findViewById(R.id.card_barcode_wrapper);
        GradientDrawable barcodeWrapperDrawable = (GradientDrawable) getActivity().getResources().getDrawable( R.drawable.barcode_wrapper );
        // The barcode box gets a 1-pixel stroke in the card scheme's separator colour.
        barcodeWrapperDrawable.setStroke(1, ccs.getSeparatorColour());
        barcodeWrapper.setBackgroundDrawable(barcodeWrapperDrawable);

        ImageView barcode = (ImageView) cardView.findViewById(R.id.card_barcode);
        Picasso
                .with(getActivity())
                .load(R.drawable.barcode)
                .into(barcode);
    }

    private void setClientcardEnlargeButton(){
        RelativeLayout expand = (RelativeLayout) cardView.findViewById(R.id.card_expandLayout);
        expand.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[]{100, 100, 100, 100, 100, 100, 100, 100}, 0, null, getColorSchemeModel().getButtDefaultBG()));
        // The expand layout and the icon inside it open the same UAFragClientcardRotated screen,
        // so a tap on either one works.
        expand.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment fragment = new UAFragClientcardRotated();
                        navigateTo(fragment, null, true, false);
                    }
                }
        );

        Fontastic expandBtn = (Fontastic) cardView.findViewById(R.id.card_expandBtn);
        // The icon uses the default button foreground colour against the default button background
        // set on its layout.
        expandBtn.setTextColor(getColorSchemeModel().getButtDefaultFG());
        expandBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new UAFragClientcardRotated();
                    navigateTo(fragment, null, true, false);
                }
            }
        );
    }

    private void setName(){
        UATextView name = (UATextView) cardView.findViewById(R.id.card_name);
        // First and last name joined by one space; with an empty first name, the text begins with
        // that space.
        name.setText(getUserModel().getFirstname() + " " + getUserModel().getLastname());
        name.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        name.setTextColor(ccs.getCardFGColour());

        UATextView nameTag = (UATextView) cardView.findViewById(R.id.card_name_tag);
        // Each tag is the language label followed by ": ", shown in the card's foreground colour.
        nameTag.setText(getLanguageString(UALang.clientcard_label_name) + ": ");
        nameTag.setTextColor(ccs.getCardFGColour());
    }

    private void setEmail(){
        UATextView email = (UATextView) cardView.findViewById(R.id.card_email);
        email.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        email.setTextColor(ccs.getCardFGColour());
        email.setText(getUserModel().getEmail());

        UATextView emailTag = (UATextView) cardView.findViewById(R.id.card_email_tag);
        emailTag.setText(getLanguageString(UALang.clientcard_label_email) + ": ");
        emailTag.setTextColor(ccs.getCardFGColour());
    }

    private void setClientcode(){
        // Gives the code view and its tag the bold app font and the card's foreground colour.
        UATextView clientcode = (UATextView) cardView.findViewById(R.id.card_code);
        clientcode.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        clientcode.setTextColor(ccs.getCardFGColour());

        UATextView clientcodeTag = (UATextView) cardView.findViewById(R.id.card_code_tag);
        clientcodeTag.setText(getLanguageString(UALang.clientcard_label_code) + ": ");
        clientcodeTag.setTextColor(ccs.getCardFGColour());
    }

    private void setUnitModel(){
        // Same resolution as on the activation screen. A parcelable of the wrong type calls
        // backPressed and leaves clientCardModel null, which onCreateView checks before drawing.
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
                clientCardModel = (UAModelClientcard) this.getUnitModel();
            }catch (ClassCastException e){
                clientCardModel = (UAModelClientcard) getUnitModelManager().getUnitModelByType("clientcard");
            }
        }
    }

    private void setUserPicture(){
        RoundedImageView userPic = (RoundedImageView) cardView.findViewById(R.id.card_user_pic);
        // The picture is decoded by BitmapHelper from the image string held in the user model.
        userPic.setImageBitmap(BitmapHelper.getDecodedBitmap(getUserModel().getUserImage()));
        userPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The viewer gets a one-item list and index 0, so it opens on the user's own
                // photo.
                ArrayList<UAImagePair> imagesObjects = new ArrayList<>();

                imagesObjects.add(new UAImagePair("Your photo", getUserModel().getUserImage()));

                UALogger.log(TAG, "imagepair userimagesource: " + getUserModel().getUserImage());

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("image_item_list", imagesObjects);
                bundle.putInt("index", 0);

                navigateTo(new UAFragImageViewer(), bundle, true, true);
            }
        });
    }

    /*
    *   ObbeTix API Requests
    * */

    private void activateClientcard(){
        // Runs on the UI thread that created it. arg1 1 carries the JSON reply, -1 shows the
        // generic server error, and any other value carries an ApiRequest.ApiError. This differs
        // from the activation screen, where 0 is the ApiError case.
        Handler ccHandler = new Handler() {
            public void handleMessage(Message msg) {
            
            if(msg.arg1 == 1) {
                JSONObject obj = (JSONObject)msg.obj;
                UALogger.log(TAG, "User: " + obj.toString(), UALogger.DEBUG);
                    try {
                        final JSONObject userObj = obj;
                        // ApiRequest answers a false "success" as an error, so here it is true or
                        // absent (it is optional); a failing setUser shows the same snackbar as the
                        // activation screen.
                        if(!userObj.has("success") || userObj.getBoolean("success")){
                            // Only a stored user starts the vouchers and deals refresh; its
                            // handler then calls checkClientcardRegistration to leave this screen.
                            if(UAUserMigrate.setUser(getActivity(), userObj)){
                                Handler handler = new Handler() {
                                    public void handleMessage(Message msg) {
                                        checkClientcardRegistration();
                                    }
                                };

                                UserVouchersAndDeals userVnD = UserVouchersAndDeals.getInstance(getActivity());
                                userVnD.requestServerUpdate(handler, UserModel.getInstance(getActivity()).getUserUid(), clientCardModel.getUid());
                            } else {
                                UAMessage.showErrorSnackbar(getActivity(), getLanguageString(UALang.clientcard_qr_alert_fail_title), Snackbar.SnackbarDuration.LENGTH_LONG.getDuration());
                            }
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }
            else if(msg.arg1 == -1) {
                UAMessage.showAlert(getActivity(),getLanguageString(UALang.general_alert_errorserver_title),
                        getLanguageString(UALang.general_alert_errorserver_text),
                        getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                }
                else {
                    ApiRequest.ApiError error = (ApiRequest.ApiError)msg.obj;
                    Log.e("TAG", String.valueOf(error.getKey()));
                    // A key that is null or the literal string "null" falls back to the general
                    // server text; otherwise the key is looked up as a language string.
                    UAMessage.showAlert(getActivity(),getLanguageString(UALang.general_alert_errorserver_title),
                            (error.getKey() == null || error.getKey().equals("null")) ?
                                    getLanguageString(UALang.general_alert_errorserver_text) : getLanguageString(error.getKey()),
                            getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                }
                // Reached in every branch, including after a caught JSONException, so the dialog
                // from the button always closes.
                pDialog.dismiss();
            }

        };

        // Asynchronous; the result comes back through ccHandler.
        UAUserMigrate.register(getActivity(), ccHandler, true);
    }

    private void prepareClientCardColourScheme(){
        // Must be assigned before any card setter reads ccs; clientCardModel is non-null here
        // because onCreateView checks it.
        ccs = clientCardModel.getColourScheme();

        // Mutated, so that its stroke stays off the other screens' boxes of this drawable.
        GradientDrawable roundGreyBox = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.rounded_grey_box).mutate();
        roundGreyBox.setStroke(2, ccs.getSeparatorColour());

        GradientDrawable clientCardDrawable = (GradientDrawable) getActivity().getResources().getDrawable( R.drawable.client_card );
        // The card and the overlay both load client_card. Mutating each gives it its own state, so
        // the overlay's zero stroke and fill colour do not change the card's 1-pixel stroke.
        clientCardDrawable.mutate();
        clientCardDrawable.setStroke(1, ccs.getSeparatorColour());
        cardView.setBackgroundDrawable(clientCardDrawable);
        // Insets the card's children by 2 pixels on every side, so the stroke drawn around the
        // card stays visible.
        cardView.setPadding(2,2,2,2);

        RoundedImageView cardBGImage = (RoundedImageView) cardView.findViewById(R.id.card_image);

        LinearLayout cardColourOverlay = (LinearLayout) cardView.findViewById(R.id.card_overlay);
        GradientDrawable cardOverlayDrawable = (GradientDrawable) getActivity().getResources().getDrawable( R.drawable.client_card );
        cardOverlayDrawable.mutate();
        // A width of 0 removes the stroke from the overlay, leaving only its fill.
        cardOverlayDrawable.setStroke(0, 0);

        // With an empty background URL, the overlay is filled with the card's background colour
        // and the image view is removed from the layout. With a URL, the overlay takes the content
        // background colour and the image is loaded into the card.
        if(getResourcesModel().getBGUrl().isEmpty()) {
            cardOverlayDrawable.setColor(ccs.getCardBGColour());
            cardBGImage.setVisibility(View.GONE);
        }
        else {
            cardOverlayDrawable.setColor(getColorSchemeModel().getContentBGColour());
            Picasso
                    .with(getActivity())
                    .load(getResourcesModel().getBGUrl())
                    .into(cardBGImage);
        }

        cardColourOverlay.setBackgroundDrawable(cardOverlayDrawable);
    }

    public void checkClientcardRegistration(){
        // Coming from the home register flow, this shows the unit loader and goes back. Otherwise
        // it replaces the primary unit with the registered card and passes the same arguments on.
        if(mBundle != null && mBundle.containsKey("UAFragHome:userRegister")){
            ((Template) getActivity()).getUaNavigation().showUnitLoader();
            backPressed();
        } else {
            navigateWithNewPrimary(new UAFragClientcardRegistered(), mBundle, true);
        }
    }
}
