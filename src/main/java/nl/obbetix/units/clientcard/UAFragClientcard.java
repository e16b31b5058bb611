/*
 * Shows a form where a user who is not yet activated enters first name, last name and email and
 * picks a photo before previewing or activating a client card. onCreate takes the fragment
 * arguments and resolves the client card model, and onCreateView builds the form through initUnit
 * only when a model was found. initUnit first checks the user's activation state and may leave at
 * once. Photos come from ImageChooserManager: the chooser type and file path are kept across
 * recreation, and onActivityResult hands results back to the manager, which calls onImageChosen or
 * onError. Preview copies the validated input into the shared UserModel before navigating.
 */
package nl.obbetix.units.clientcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nispok.snackbar.Snackbar;

import java.util.regex.Matcher;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAEditText;
import nl.obbetix.custom.UAIconButton;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

/**
 * Implements ImageChooserListener so the chooser manager created in captureRequest and
 * reinitializeImageChooser can report back to this fragment.
 */
@SuppressWarnings("ALL")
public class UAFragClientcard extends Unit implements ImageChooserListener {

    /**
     * Argument key read in setUnitModel. A Parcelable stored under it takes priority over the
     * model from the unit model manager.
     */
    public static final String UNIT_MODEL = "UAFragClientcard:model";
    public static final String UNIT_TYPE = "clientcard";
    public static final String CLIENT_CARD = "Clientcard";

    public static final String FIRST_NAME = "fname";
    public static final String LAST_NAME = "lname";
    public static final String EMAIL = "email";
    public static final String CODE = "code";

    /**
     * This screen's views, set by initUnit. getFirstName, getLastName and getEmail read the fields.
     */
    private LinearLayout logoWrapper;
    private ImageView headerLogo;
    private UAEditText fNameET;
    private UAEditText lNameET;
    private UAEditText emailET;
    private UAButton previewButton;
    private UAButton haveClientCardButton;
    private UAIconButton photoButton;
    private GradientDrawable edittextDrawable;
    private UAModelClientcard clientCardModel;
    private ClientcardColourScheme ccs;
    private Bundle mBundle;
    private ImageChooserManager imageChooserManager;

    /**
     * Local file path of the chosen image. Null means no photo yet, and validCredentials then
     * refuses to continue. It is set from the stored user image, from onImageChosen, or from the
     * camera branch of onActivityResult.
     */
    private String photo;
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_GALLERY = 2;

    private static final String TAG = UAFragClientcard.class.getName();
    /**
     * Path returned by ImageChooserManager.choose(). It is saved in onSaveInstanceState so
     * reinitializeImageChooser can hand it back to a rebuilt manager.
     */
    private String chooseFilePath;
    /**
     * Request type of the pending chooser, -1 until captureRequest or chooseImage sets it. A
     * rebuilt manager is created with this type.
     */
    private int chooserType = -1;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // setUnitModel calls containsKey on this bundle, so the fragment must be created with
        // arguments.
        mBundle = getArguments();
        setUnitModel();
        // A camera or gallery that outlived this screen answers the chooser that it left.
        if (savedInstanceState != null) {
            chooserType = savedInstanceState.getInt("chooserType", -1);
            chooseFilePath = savedInstanceState.getString("chooseFilePath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without these two values, a fragment recreated while the camera or gallery was open
        // could not rebuild its chooser when the result arrives.
        outState.putInt("chooserType", chooserType);
        outState.putString("chooseFilePath", chooseFilePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.client_card_unit, container, false);
        // Navigation params are set even when no model was found and the form is left empty.
        setNavigationParams();
        // A model of another type has already backed out in onCreate and left nothing to draw.
        if (clientCardModel != null) {
            initUnit();
        }
        return rootView;
    }

    @Override
    protected void initUnit() {

        // The user came in through the home registration flow but is already activated, so the
        // loader is shown and the screen backs out instead of drawing the form.
        if (mBundle != null && mBundle.containsKey("UAFragHome:userRegister") && this.getUserModel().getActivated()){
            ((Template) getActivity()).getUaNavigation().showUnitLoader();
            backPressed();
        }
        else if(this.getUserModel().getActivated()) {
            this.goToRegistered();
        } else {
            ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {

                @Override
                public void doBack() {
                    backPressed();
                }
            });

            ((Template) getActivity()).getUaNavigation().hideUnitLoader();

            // The unit title comes from the model's name, so clientCardModel must be non-null
            // here; onCreateView only calls initUnit in that case.
            setUnitTitle(clientCardModel.getName());
            setBackgroundColour(Color.WHITE);
            //--set colourscheme of clientcard
            this.ccs = clientCardModel.getColourScheme();

            //--modify view
            setViewTitle();
            setPhotoButton();
            // Must run before the three edit-text setters, since they all use edittextDrawable as
            // their background and would otherwise receive null.
            setEditTextDrawable();
            setFirstNameEditText();
            setLastNameEditText();
            setEmailEditText();

            // A stored image is reused only if it is non-empty and not a web URL, and is then
            // treated as a local path. A remote URL is skipped, photo stays null, and validation
            // will ask for a photo.
            if ( this.getUserModel().getUserImage() != null && !this.getUserModel().getUserImage().isEmpty() && !Patterns.WEB_URL.matcher(this.getUserModel().getUserImage()).matches() ) {
                this.photo = this.getUserModel().getUserImage();
                setImageSelected();
            }
            setSeperator();
            setPreviewButton();
            setHaveClientcardButton();
        }
    }

    //--------------------------------------------------------------------------
    // Get unit model from the arguments, otherwise from the unit model manager
    //--------------------------------------------------------------------------
    private void setUnitModel(){
        // An argument model of the right type is used directly. One of another type is logged and
        // the screen backs out, which leaves clientCardModel null for onCreateView to check.
        if(mBundle.containsKey(UNIT_MODEL) && mBundle.getParcelable(UNIT_MODEL) != null){
            Parcelable ccModel = mBundle.getParcelable(UNIT_MODEL);

            if(ccModel instanceof UAModelClientcard) {
                clientCardModel = mBundle.getParcelable(UNIT_MODEL);
            } else {
                UALogger.log(TAG, "Trying to jump to clientcard with no/incorrect unit model", UALogger.WARNING);
                backPressed();
            }

        } else {

            try{
                // A null unit model casts without error, which also leaves clientCardModel null
                // and the form unbuilt.
                clientCardModel = (UAModelClientcard) getUnitModel();
            } catch(ClassCastException e) {
                // Reached only when the unit model is some other type; the manager is then asked
                // for the model registered under the "clientcard" type.
                clientCardModel = (UAModelClientcard) getUnitModelManager().getUnitModelByType(UNIT_TYPE);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Set "Already have clientcard" button
    //--------------------------------------------------------------------------
    private void setHaveClientcardButton(){
        UATextView haveClientCardText = (UATextView) rootView.findViewById(R.id.cc_text_haveClientCard);
        haveClientCardText.setTextColor(getResources().getColor(R.color.text_primary));
        haveClientCardText.setText(getLanguageString(UALanguage.UALang.clientcard_button_retrieve));

        haveClientCardButton = (UAButton) rootView.findViewById(R.id.cc_btn_haveClientCard);
        haveClientCardButton.setText(getLanguageString(UALanguage.UALang.clientcard_button_activate));

        haveClientCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to activation without validating or storing the typed fields, because an
                // existing card is being retrieved rather than created.
                checkClientcardRegistration(new UAFragClientcardActivation());
            }
        });
    }

    //--------------------------------------------------------------------------
    // Set preview button
    //--------------------------------------------------------------------------
    private void setPreviewButton(){

        previewButton = (UAButton) rootView.findViewById(R.id.cc_btn_preview);
        previewButton.setText(getLanguageString(UALanguage.UALang.clientcard_button_preview));

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first, so nothing is written to the user model unless every
                // field and the photo pass.
                if(validCredentials()){
                    setCredentials();
                    checkClientcardRegistration(new UAFragClientcardPreview());
                }
            }
        });
    }

    //--------------------------------------------------------------------------
    // Set edittextbox drawable
    //--------------------------------------------------------------------------
    private void setEditTextDrawable(){
        // Falls back to the model's colour scheme in case this is called before initUnit assigned
        // ccs.
        if(this.ccs == null) {
            this.ccs = clientCardModel.getColourScheme();
        }

        // Built once per fragment and shared as the background of all three edit texts, with a
        // 3-pixel stroke in the scheme's separator colour.
        if(edittextDrawable == null) {
            edittextDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.rounded_grey_box);
            edittextDrawable.setStroke(3, this.ccs.getSeparatorColour());
        }
    }

    //--------------------------------------------------------------------------
    // Set email editText
    //--------------------------------------------------------------------------
    private void setEmailEditText(){

        emailET = (UAEditText) rootView.findViewById(R.id.cc_email);
        emailET.setHint(getLanguageString(UALanguage.UALang.clientcard_label_email));
        emailET.setBackgroundDrawable(edittextDrawable);

        emailET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Only the GO action is handled; other actions return false and get the default
                // behaviour. GO hides the keyboard and counts as handled even when validation
                // fails.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if(validCredentials()){
                        setCredentials();
                        checkClientcardRegistration(new UAFragClientcardPreview());
                    }
                    hideSoftKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        // The field is prefilled only with a non-empty stored email; the same rule applies to both
        // name fields.
        if ( this.getUserModel().getEmail() != null && !this.getUserModel().getEmail().isEmpty() ) {
            emailET.setText(this.getUserModel().getEmail());
        }
    }

    //--------------------------------------------------------------------------
    // Set first name editText
    //--------------------------------------------------------------------------
    private void setFirstNameEditText(){

        fNameET = (UAEditText) rootView.findViewById(R.id.cc_voornaam);
        fNameET.setHint(getLanguageString(UALanguage.UALang.clientcard_label_name));
        fNameET.setBackgroundDrawable(edittextDrawable);

        if ( this.getUserModel().getFirstname() != null && !this.getUserModel().getFirstname().isEmpty() ) {
            fNameET.setText(this.getUserModel().getFirstname());
        }

    }

    //--------------------------------------------------------------------------
    // Set last name editText
    //--------------------------------------------------------------------------
    private void setLastNameEditText(){

        lNameET = (UAEditText) rootView.findViewById(R.id.cc_achternaam);
        lNameET.setHint(getLanguageString(UALanguage.UALang.clientcard_label_surname));
        lNameET.setBackgroundDrawable(edittextDrawable);

        if ( this.getUserModel().getLastname() != null && !this.getUserModel().getLastname().isEmpty() ) {
            lNameET.setText(this.getUserModel().getLastname());
        }
    }

    //--------------------------------------------------------------------------
    // Set header
    //--------------------------------------------------------------------------
    private void setViewTitle(){

        UATextView title = (UATextView) rootView.findViewById(R.id.cc_tv_text);
        title.setText(getLanguageString(UALanguage.UALang.clientcard_label_create_title));
        title.setTextColor(getResources().getColor(R.color.text_primary));
    }

    //--------------------------------------------------------------------------
    // Set seperator
    //--------------------------------------------------------------------------
    private void setSeperator(){

        UATextView haveClientcardSeperator = (UATextView) rootView.findViewById(R.id.ua_separator_text);
        haveClientcardSeperator.setText(getLanguageString(UALanguage.UALang.catalog_order_overview_or_label));
    }

    //--------------------------------------------------------------------------
    // Set photo button
    //--------------------------------------------------------------------------
    private void setPhotoButton(){
        UATextView addPhotoText = (UATextView) rootView.findViewById(R.id.cc_add_photo_text);
        addPhotoText.setTextColor(getResources().getColor(R.color.placeholder_grey_dark));
        addPhotoText.setText(getLanguageString(UALanguage.UALang.clientcard_photo_button_choose_or_take));
        RelativeLayout addPhotoButton = (RelativeLayout) rootView.findViewById(R.id.cc_add_photo_background);

        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageAdderHandler();
            }
        });
    }

    //--------------------------------------------------------------------------
    // Check if user is already registered before sending request to clientcard
    //--------------------------------------------------------------------------
    public void checkClientcardRegistration(Fragment fragment) {

        // When the registration key is present, navigation happens only if its value is true, and
        // the arguments are passed along. A false value does nothing. Without the key, the target
        // opens with no arguments.
        if (mBundle.containsKey("UAFragHome:userRegister")) {
            if (mBundle.getBoolean("UAFragHome:userRegister")) {
                navigateTo(fragment,mBundle,true,true);
            }
        }
        else {
            navigateTo(fragment, null, true, true);
        }
    }

    //--------------------------------------------------------------------------
    // Set first-, last name, email and photo in the user model
    //--------------------------------------------------------------------------
    private void setCredentials(){
        // Each value is trimmed and written only when non-empty, so an empty field keeps the
        // stored value. After validCredentials passes, all three are non-empty.
        UserModel usrModel = UserModel.getInstance(getActivity());

        String firstname = getFirstName().toString().trim();
        if(!firstname.isEmpty()) {
            usrModel.setFirstname(firstname);
        }

        String lastname = getLastName().toString().trim();
        if(!lastname.isEmpty()) {
            usrModel.setLastname(lastname);
        }

        String email = getEmail().toString().trim();
        if(!email.isEmpty()) {
            usrModel.setEmail(email);
        }

        if (photo != null) {
            // A null photo leaves the stored user image unchanged.
            usrModel.setUserImage(photo);
        }
    }

    //--------------------------------------------------------------------------
    // Show dialog to take or choose a photo
    //--------------------------------------------------------------------------
    private void imageAdderHandler(){

        String pickerTitle = getLanguageString(UALanguage.UALang.clientcard_photo_button_choose_or_take);

        // The order of these labels sets the position passed to onClick: position 0 (take) sends
        // 294 and position 1 (choose) sends 291. These are the same codes onActivityResult gives
        // back to the chooser.
        String[] shareOptions = {
                getLanguageString(UALanguage.UALang.clientcard_photo_button_take),
                getLanguageString(UALanguage.UALang.clientcard_photo_button_choose)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(pickerTitle);
        builder.setItems(shareOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                if (pos == 0) {
                    // capture picture
                    captureRequest(294);
                }

                if (pos == 1) {
                    // pick picture
                    captureRequest(291);
                }
            }
        }).show();
    }

    private void chooseImage() {
        // Same steps as captureRequest with the type fixed at 291.
        chooserType = 291;
        imageChooserManager = new ImageChooserManager(this,
                291, "myfolder", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            chooseFilePath = imageChooserManager.choose();
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
    }

    private void captureRequest(int type) {
        // The type is recorded before choose() so that a recreated fragment can rebuild a manager
        // of the same type.
        this.chooserType = type;
        imageChooserManager = new ImageChooserManager(this,
                type, "myfolder", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            // A failure is only logged, so the dialog closes with no photo set and the user can
            // try again.
            chooseFilePath = imageChooserManager.choose();
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
    }


    //--------------------------------------------------------------------------
    // Check if all credentials are valid
    //--------------------------------------------------------------------------
    private boolean validCredentials(){
        // The checks run in a fixed order and only the first failure shows a toast. For example,
        // with no photo and an email of "abc", the photo message appears, because the email format
        // is checked last.
        boolean succes = false;
        String firstname = getFirstName().toString().trim();
        String lastname = getLastName().toString().trim();
        String email = getEmail().toString().trim();

        if(firstname.isEmpty()) {
            Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_inputmissing_name_text), Toast.LENGTH_SHORT).show();
        } else if(lastname.isEmpty()) {
            Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_inputmissing_surname_text), Toast.LENGTH_SHORT).show();
        } else if(email.isEmpty()) {
            Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_inputmissing_email_text), Toast.LENGTH_SHORT).show();
        } else if(photo == null) {
            Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_inputmissing_image_text), Toast.LENGTH_SHORT).show();
        } else {
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
            if(!matcher.matches()){
                Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_email_invalid), Toast.LENGTH_SHORT).show();
            } else {
                succes = true;
            }
        }

        return succes;
    }

    protected void setTitle(String title) {
        setUnitTitle(title);
    }

    //--------------------------------------------------------------------------
    // Get inserted first-, last name and email
    //--------------------------------------------------------------------------
    private CharSequence getFirstName(){
        // These read the live text of the edit texts, so they work only after initUnit has built
        // the form.
        return fNameET.getText();
    }
    private CharSequence getLastName(){
        return lNameET.getText();
    }
    private CharSequence getEmail(){
        return emailET.getText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch takes the path from the MediaStore DATA column of the first row returned for
        // the result URI.
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getActivity().getContentResolver()
                        .query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                photo = cursor.getString(columnIndex);
                setImageSelected();
                cursor.close();
            }
        } else if (resultCode == Activity.RESULT_OK &&
                (requestCode == 291 || requestCode == 294)) {
            // The manager is null when the fragment was recreated while the chooser was open; it
            // is rebuilt from the chooserType and chooseFilePath restored in onCreate.
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            UALogger.log(TAG, "onActivityResult + submitting image chooser", UALogger.INFO);
            imageChooserManager.submit(requestCode, data);
        } else {
            UALogger.log(TAG, "image chooser failed", UALogger.INFO);
        }

    }

    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this,
                chooserType, "myfolder", true);
        imageChooserManager.setImageChooserListener(this);
        // Passing the saved path lets the rebuilt manager process the result of a request started
        // by the previous instance.
        imageChooserManager.reinitialize(chooseFilePath);
    }

    private void setImageSelected() {
        UALogger.log(TAG, "setImageSelected()");
        UALogger.log(TAG, "photo: " + photo);
        // The rounded image starts hidden and becomes visible once a photo is set. The bitmap is
        // decoded from the local path in photo.
        RoundedImageView addPhotoImage = (RoundedImageView) rootView.findViewById(R.id.cc_add_photo_image);
        addPhotoImage.setVisibility(View.VISIBLE);
        addPhotoImage.setImageBitmap(BitmapHelper.getDecodedBitmap(photo));
    }



    //--------------------------------------------------------------------------
    // Handle already registered event
    //--------------------------------------------------------------------------
    private void goToRegistered() {
        // Opens the registered screen as the new primary with no arguments.
        this.navigateWithNewPrimary(new UAFragClientcardRegistered(), null, false);
    }

    @Override
    public void onImageChosen(final ChosenImage chosenImage) {
        // The listener may be called off the UI thread, so the photo and view updates are posted
        // to it. The original file path is the one stored.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UALogger.log(TAG, "image selected: " + chosenImage.getFilePathOriginal(), UALogger.INFO);
                UAFragClientcard.this.photo = chosenImage.getFilePathOriginal();
                setImageSelected();
            }
        });
    }

    @Override
    public void onError(String message) {
        // One exact message text gets an alert saying the file is not supported. Every other
        // message gets a generic error snackbar, also shown on the UI thread.
        if (message.equals("Corrupt or deleted file???")) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UAMessage.showAlert(
                            UAFragClientcard.this.getActivity(),
                            getLanguageString(UALanguage.UALang.general_alert_title),
                            UAFragClientcard.this.getLanguageString(UALanguage.UALang.clientcard_image_file_not_supported),
                            UAFragClientcard.this.getLanguageString(UALanguage.UALang.general_alert_button_ok),
                            null
                    );
                }
            });
        } else {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UAMessage.showErrorSnackbar(
                            UAFragClientcard.this.getActivity(),
                            getLanguageString(UALanguage.UALang.general_alert_text),
                            Snackbar.SnackbarDuration.LENGTH_LONG.getDuration());
                }
            });
        }
    }
}
