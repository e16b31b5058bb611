package nl.obbetix.units.clientcard;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.ShapeMaker;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.ServerLog;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

public class UAFragClientcardRotated extends Unit {

    //UNIT VIEWS
    private UATextView name;
    private UATextView email;
    private RoundedImageView photo;
    private UATextView code;
    private ImageView barcode;

    //UNIT FINAL STATICS
    public static final String ROTATED = "Rotated";

    //UNIT VARS
    private ClientcardColourScheme ccs;
    private UAModelClientcard clientCardModel;

    //LOG TAG
    private static final String TAG = "UAFragClientcardRotated.class";

    /**
     * Enters rotated mode by forcing landscape and hiding the status bar. Every exit path (back,
     * shrink layout, shrink button) undoes this through restoreLayout and resetOrientation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Inflate the view
        rootView = inflater.inflate(R.layout.cc_rotated, container, false);

        //Hide COS ActionBar
        hideActionBar();

        //Try to restore the UnitModel
        try {
            //Get UnitModel
            clientCardModel = (UAModelClientcard) getUnitModel(); //Restore the current unitModel
        } catch (ClassCastException cce) {
            //Restore this unitModel
            clientCardModel = (UAModelClientcard) getUnitModelManager().getUnitModelByType("clientcard"); //Get the current unitModel from unitModelManager
        }

        //Set the screen to no-sensor mode
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        //Force the device to work with landscape and hide the statusbar
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16, so older devices use the window flag
        // instead. restoreLayout clears the same mechanism on the same version check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getActivity().getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        //Run standard unit initialization
        initUnit();

        //Return the created rootview
        return rootView;
    }

    /**
     * Order matters here. The colour scheme must be loaded before iniCard and iniCardBody, which
     * read ccs. iniCardBody must run before setUserInformation, because it assigns the view fields
     * that method checks for null.
     */
    @Override
    protected void initUnit() {
        //Set backPressedListener
        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            // Undoes fullscreen and landscape before handing the back press on, so the previous
            // screen does not open rotated or without its bars.
            @Override
            public void doBack() {
                //Reset layout
                restoreLayout();

                //Reset orientation
                resetOrientation();

                //Let default handler handle back press
                backPressed();
            }
        });

        //Set background colour
        setBackgroundColour(Color.WHITE);

        //Prepare ColourScheme
        prepareClientCardColourScheme();

        //Setup client card UI
        iniCard();
        // Only sets the header shape and loads the logo, using no user data.
        iniCardHeader();
        iniCardBody();

        //Retrieve and set user information
        setUserInformation();
    }

    /**
     * Always returns to portrait and shows the ActionBar, whatever the orientation was before
     * entering.
     */
    private void resetOrientation() {
        //Set up correct orientation mode
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Restore ActionBar
        showActionBar();
    }

    /**
     * Method used to setup the card background, separator and overlay.
     */

    private void iniCard() {
        //Get client card image container
        RoundedImageView cardImage = (RoundedImageView) rootView.findViewById(R.id.ccrot_card_image);

        //Prepare-for-underlay-view shape
        GradientDrawable clientCardDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card_background);
        // Drawables loaded from the same resource share state, and the overlay below loads
        // client_card_background too. Without mutate, the two setStroke calls would overwrite each
        // other.
        clientCardDrawable.mutate();
        // One pixel border in the separator colour.
        clientCardDrawable.setStroke(1, ccs.getSeparatorColour());

        //Get client card underlay view
        RelativeLayout cardLayout = (RelativeLayout) rootView.findViewById(R.id.ccrot_client_card);
        cardLayout.setBackgroundDrawable(clientCardDrawable);

        //Add small spacing
        cardLayout.setPadding(2, 2, 2, 2);

        //Setup the separator around the card
        RelativeLayout cardSeparator = (RelativeLayout) rootView.findViewById(R.id.ccrot_card_separator);
        cardSeparator.setBackgroundColor(ccs.getSeparatorColour());

        //Get the bottom layout
        LinearLayout cardOverlay = (LinearLayout) rootView.findViewById(R.id.ccrot_card_overlay);

        //Create overlay shape
        GradientDrawable cardOverlayDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card_background);
        // Mutated so that clearing the stroke and changing the colour affect only the overlay, not
        // the card background.
        cardOverlayDrawable.mutate();
        // A width of 0 removes the border the shared resource shape would otherwise draw.
        cardOverlayDrawable.setStroke(0, 0);

        //Create background bg drawable for cc top section
        if (getResourcesModel().getBGUrl().isEmpty()) {
            //Set the clientcard BG color as background for the overlay shape
            cardOverlayDrawable.setColor(ccs.getCardBGColour());

            //Hide imageBG view because there is no image available
            cardImage.setVisibility(View.GONE);
        } else {
            //Set content BG colour as clientcard background colour
            cardOverlayDrawable.setColor(getColorSchemeModel().getContentBGColour());

            //Add a background image
            Picasso.with(getActivity())
                    .load(getResourcesModel().getBGUrl())
                    .into(cardImage);
        }

        //Set the overlay drawable
        cardOverlay.setBackgroundDrawable(cardOverlayDrawable);
    }

    /**
     * Method used to setup the cardheader.
     * <p/>
     * This method loads the background shape and loads the company logo.
     */

    private void iniCardHeader() {
        //Get cardheader
        RelativeLayout cardHeader = (RelativeLayout) rootView.findViewById(R.id.ccrot_header);
        //Set header background shape
        cardHeader
                .setBackgroundDrawable(ShapeMaker.getRectangleShape(
                        getActivity(),
                        new float[]{
                                15, 15,
                                15, 15,
                                0, 0,
                                0, 0},
                        0,
                        null,
                        getColorSchemeModel().getLogoBGColour()));

        //Get the logo image
        ImageView logo = (ImageView) rootView.findViewById(R.id.ccrot_logo);
        //Load logo
        Picasso.with(getActivity())
                .load(getResourcesModel().getLogoUrl())
                .resize(800, 800)
                .centerInside()
                .into(logo);
    }

    /**
     * Method used to setup the cardbody.
     * <p/>
     * This method is used to do general editing to the labels and to setup the barcode view.
     */

    private void iniCardBody() {
        //Get photo view
        photo = (RoundedImageView) rootView.findViewById(R.id.ccrot_user_pic);

        //Set full name dynamic style
        name = (UATextView) rootView.findViewById(R.id.ccrot_name);
        name.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        name.setTextColor(ccs.getCardFGColour());

        //Set full name label
        UATextView nameTag = (UATextView) rootView.findViewById(R.id.ccrot_name_tag);
        // The ": " is appended here, so language strings hold only the bare label.
        nameTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_name) + ": ");
        nameTag.setTextColor(ccs.getCardFGColour());

        //Set email dynamic style
        email = (UATextView) rootView.findViewById(R.id.ccrot_email);
        email.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        email.setTextColor(ccs.getCardFGColour());

        //Set e-mail label
        UATextView emailTag = (UATextView) rootView.findViewById(R.id.ccrot_email_tag);
        emailTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_email) + ": ");
        emailTag.setTextColor(ccs.getCardFGColour());

        //Set code dynamic style
        code = (UATextView) rootView.findViewById(R.id.ccrot_code);
        code.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        code.setTextColor(ccs.getCardFGColour());

        //Set code label
        UATextView codeTag = (UATextView) rootView.findViewById(R.id.ccrot_code_tag);
        codeTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_code) + ": ");
        codeTag.setTextColor(ccs.getCardFGColour());

        //Get the BarcodeWrapper and change the colour around it
        RelativeLayout barcodeWrapper = (RelativeLayout) rootView.findViewById(R.id.ccrot_barcode_wrapper);
        //Create background drawable for the user info block
        GradientDrawable barcodeWrapperDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.barcode_wrapper);

        //Set stroke for the user info block
        barcodeWrapperDrawable.setStroke(1, ccs.getSeparatorColour());

        //Set background drawable for wrapper
        barcodeWrapper.setBackgroundDrawable(barcodeWrapperDrawable);

        //Get barcode view
        barcode = (ImageView) rootView.findViewById(R.id.ccrot_barcode);

        //Setup layout shrink effect
        RelativeLayout shrinkLayout = (RelativeLayout) rootView.findViewById(R.id.ccrot_shrinkLayout);
        // Tapping the shrink area behaves exactly like back: restore layout, then portrait, then
        // the default back handling.
        shrinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Restore layout
                restoreLayout();

                //Reset orientation
                resetOrientation();

                //Run default backPress event
                backPressed();
            }
        });

        //Apply background shape ( Circle )
        shrinkLayout.setBackgroundDrawable(ShapeMaker.getRectangleShape(
                getActivity(),
                new float[]{100, 100, 100, 100, 100, 100, 100, 100},
                0,
                null,
                getColorSchemeModel().getButtDefaultBG()));

        //Get shrinkBTN
        Fontastic shrinkBtn = (Fontastic) rootView.findViewById(R.id.ccrot_shrinkBtn);
        //Set colour on icon
        shrinkBtn.setTextColor(getColorSchemeModel().getButtDefaultFG());
        //Add click event which allows user to leave rotated mode.
        shrinkBtn.setOnClickListener(new View.OnClickListener() {
            // Same exit sequence as the shrink layout and the back listener. Keep all three in
            // step.
            @Override
            public void onClick(View v) {
                //Restore layout
                restoreLayout();

                //Reset orientation
                resetOrientation();

                //Run default backPress event
                backPressed();
            }
        });
    }

    /**
     * Method used to reset layout when exiting clientcard rotated screen
     */

    private void restoreLayout() {
        // On API below 16, the fullscreen flag is cleared and FORCE_NOT_FULLSCREEN is added so the
        // status bar reappears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            // SYSTEM_UI_FLAG_VISIBLE clears all visibility flags, including the FULLSCREEN flag
            // set in onCreateView.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Method used to prepare the colourscheme for use inside this unit.
     * <p/>
     * At this point only the cliendcard colours are used.
     */

    private void prepareClientCardColourScheme() {
        // The card colours come from the client card model, while the header, shrink button and
        // content background use the general colour scheme model.
        ccs = clientCardModel.getColourScheme();
    }

    //Method used to apply user information to client card
    private void setUserInformation() {
        // A missing view does not stop the others from being filled. All misses together lead to
        // one server log entry at the end.
        boolean nullFound = false;
        //Apply user info
        if (name != null)
            name.setText(getUserModel().getFirstname() + " " + getUserModel().getLastname());
        else
            nullFound = true;

        if (email != null)
            email.setText(getUserModel().getEmail());
        else
            nullFound = true;

        if (code != null)
            code.setText(getUserModel().getClientcode());
        else
            nullFound = true;

        // Photo order: the user image first, then the thumbnail, then the placeholder. The literal
        // text "null" counts as no value, the same as null or empty.
        if (photo != null) {
            //Load photo from url, or decode it when it is not a url
            if (getUserModel().getUserImage() != null && !getUserModel().getUserImage().equals("null") && !getUserModel().getUserImage().isEmpty()) {
                // matches() requires the whole string to be a web URL. Anything else is handed to
                // BitmapHelper as encoded image data.
                Matcher m = Patterns.WEB_URL.matcher(getUserModel().getUserImage());
                if (m.matches()) {
                    //Load photo
                    Picasso.with(getActivity())
                            .load(getUserModel().getUserImage())
                            .error(R.drawable.image_error)
                            .placeholder(R.drawable.image_placeholder)
                            .into(photo);
                } else {
                    //Show bitmap
                    photo.setImageBitmap(BitmapHelper.getDecodedBitmap(getUserModel().getUserImage()));
                }
            } else {
                // try to load standard thumbnail
                if (getUserModel().getUserThumb() != null && !getUserModel().getUserThumb().equals("null") && !getUserModel().getUserThumb().isEmpty() && Patterns.WEB_URL.matcher(getUserModel().getUserThumb()).matches()) {
                    //Load thumbnail
                    Picasso.with(getActivity())
                            .load(getUserModel().getUserThumb())
                            .error(R.drawable.image_error)
                            .placeholder(R.drawable.image_placeholder)
                            .into(photo);
                } else {
                    // load default holder
                    Picasso.with(getActivity())
                            .load(R.drawable.image_placeholder)
                            .into(photo);
                }
            }
        } else
            nullFound = true;

        if (barcode != null) {
            // An empty barcode value shows the bundled barcode image. The placeholder and the
            // error image are that same drawable.
            if (!getUserModel().getBarcode().isEmpty()) {
                Picasso
                        .with(getActivity())
                        .load(getUserModel().getBarcode())
                        .placeholder(R.drawable.barcode)
                        .error(R.drawable.barcode)
                        .into(barcode);
            } else {
                Picasso
                        .with(getActivity())
                        .load(R.drawable.barcode)
                        .into(barcode);
            }
        } else
            nullFound = true;

        // Logs at most once per call, with the method name as context.
        if (nullFound) {
            //Send error to server
            ServerLog.send(
                    getActivity(),
                    TAG,
                    "setUserInformation",
                    "Null pointers encountered while trying to apply the users information to the client card.",
                    "error");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
