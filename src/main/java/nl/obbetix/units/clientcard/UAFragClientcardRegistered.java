/*
 * Builds the screen a registered user sees for a client card: a card with photo, name, email,
 * client code, barcode and credit count sits as the header of a voucher list, beside a second
 * swipeable page of deals. Deal vouchers and loyalty vouchers from the shared UserVouchersAndDeals
 * data are merged into one list, and loyalty deals fill the other page. Tapping an item fills one
 * shared slide-up detail panel in rootView and animates it in. From that panel a voucher can be
 * used or removed and a deal bought, each after a confirmation dialog and a server request. A QR
 * scan adds credits the same way. The pDialog progress dialog is closed by the request handlers or
 * by setDeals. The flags dealAgreementVisible and dealTermsAndConditionsVisible decide what the
 * back and menu buttons close. onCreate must resolve the model before onCreateView inflates the
 * views and runs initUnit.
 */
package nl.obbetix.units.clientcard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView.BufferType;

import com.astuetz.PagerSlidingTabStrip;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.obbetix.MaterialMenu.MaterialMenuDrawable.IconState;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.Impact;
import nl.obbetix.custom.ShapeMaker;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAProgressDialog;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiWithoutPostRequest;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.UACurrency;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;
import nl.obbetix.units.generic.UAFragImageViewer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TabListener callbacks only move the pager. The PagerSlidingTabStrip built in makeViewpager
 * is bound to the pager directly through setViewPager.
 */
public class UAFragClientcardRegistered extends Unit implements ActionBar.TabListener {

    /**
     * Log tag passed to UALogger whenever this screen catches and logs an exception.
     */
    private static final String TAG = UAFragClientcardRegistered.class.getName();
    /**
     * Argument key. When it is present and true, setVouchers starts a server refresh of the
     * vouchers and deals. purchaseDeal sets it on the replacement instance it navigates to.
     */
    private static final String UPDATE_DEALS = "updateDeals";

    // Intent requests
    private static final int ZBAR_SCANNER_REQUEST = 0;
    public static final String REGISTERED = "registerd";
    public static final String REFRESH_LIST_FLAG = "refresh_list_required";
    /**
     * JSON keys for the add-credits request and its response. USER_UID is also sent with a deal
     * purchase.
     */
    private static final String USER_UID = "user_uid";
    private static final String CREDITCODE_UID = "creditcode_uid";
    private static final String CREDITS_ADDED = "credits_added";

    /**
     * Fragment arguments from getArguments(). They must be non-null, because setVouchers calls
     * containsKey on them during initUnit.
     */
    private Bundle mBundle;

    /**
     * Pager with the vouchers page at position 0 and the deals page at position 1. onTabSelected
     * drives it as well.
     */
    private ViewPager clientcardViewpager;
    private PagerSlidingTabStrip tabHost;

    /**
     * Holds a RoundedImageView found in setUserPicture. The field's declared type is the plain
     * ImageView base.
     */
    private ImageView photo;
    private UATextView name;
    private UATextView email;
    private UATextView clientcode;
    private Impact credits;
    private ImageView barcode;
    private UATextView vouchersHeader;
    private ListView vouchersList;
    private ListView dealsList;

    /**
     * Inflated with no parent and later attached as the voucher list's header view. It holds the
     * credits, QR button and voucher header.
     */
    private View clientcardView;
    /**
     * The two pager pages. Both are inflated detached in initInflatedViews and handed to the pager
     * adapter in makeViewpager.
     */
    private RelativeLayout voucherView;
    private RelativeLayout dealView;
    /**
     * The card inside clientcardView. Header, body, barcode and photo views are all looked up
     * through it.
     */
    private View cardView;

    private UATextView noVouchersText;

    /**
     * The dialog currently on screen for a credit, use, delete or purchase request. It is replaced
     * on each new request, and setDeals dismisses it when it is still set.
     */
    private ProgressDialog pDialog;

    private ClientcardColourScheme ccs;

    private UAModelClientcard clientCardModel;
    /**
     * Action bar elevation saved in makeViewpager before it is set to 0. onDestroy restores it.
     */
    private float elevation;
    /**
     * Dialog source created in onCreateView. Each show() call returns the ProgressDialog that is
     * stored in pDialog.
     */
    private UAProgressDialog progDialog;
    /**
     * Registered with the navigation only while the detail panel is open. Any menu press message
     * then closes the panel.
     */
    private Handler menuButtonhandler;

    // Deal agreement
    private boolean dealAgreementVisible;
    private RelativeLayout dealAgreementWrapper;
    private UATextView agreementAgreeText;
    private CheckBox agreementAgreeCheckbox;
    private RelativeLayout dealTermsWrapper;
    /**
     * Same flag for the terms layer that slides over the detail panel. doBack checks it first, so
     * the terms close before the panel.
     */
    private boolean dealTermsAndConditionsVisible;
    private View agreementSpacer;
    private RelativeLayout dealAgreementHeader;
    /**
     * Shared voucher and deal store obtained in initUnit. resetVouchers and setDeals read it, and
     * updateUvnD asks it to refresh from the server.
     */
    private UserVouchersAndDeals userVnD;
    private RelativeLayout dealAgreementCreditsWrapper;
    private LinearLayout expWrapper;
    private Animation bottomUp;
    private Animation bottomDown;
    private UAClientcardAdapter vAdapter;
    /**
     * Merged list behind the voucher adapter: deal vouchers first, then loyalty vouchers. List row
     * N maps to vouchers[N - 1] because row 0 is the card header.
     */
    private Object[] vouchers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
        // The unit model is normally the client card model. When it is a different model type, the
        // cast fails and the model registered under type "clientcard" is used instead.
        try {
            clientCardModel = (UAModelClientcard) getUnitModel();
        } catch (ClassCastException e) {
            clientCardModel = (UAModelClientcard) getUnitModelManager().getUnitModelByType("clientcard");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Root layout. Besides the tabs and pager, it holds the detail panel, terms layer and
        // overlay that later methods find by id through rootView.
        rootView = inflater.inflate(R.layout.cc_registered_root, container, false);
        rootView.setBackgroundColor(getColorSchemeModel().getHeaderBGColour());
        progDialog = UAProgressDialog.init(getActivity(), null);
        // Must run before initUnit, because every setter that initUnit calls reads clientcardView,
        // cardView, voucherView or dealView.
        initInflatedViews();
        initUnit();
        return rootView;
    }

    /**
     * The three layouts are inflated without a parent so they can be attached elsewhere: the card
     * as a list header, the voucher and deal layouts as pager pages.
     */
    private void initInflatedViews() {
        clientcardView = View.inflate(getActivity(), R.layout.cc_registered, null);
        voucherView = (RelativeLayout) View.inflate(getActivity(), R.layout.cc_voucher, null);
        dealView = (RelativeLayout) View.inflate(getActivity(), R.layout.cc_deals, null);
        cardView = clientcardView.findViewById(R.id.ccr_card);
    }

    /**
     * Wires the back and menu handling and then builds the screen in a fixed order. setVouchers
     * needs the inflated views. setCardBody assigns the name, email and clientcode fields that
     * setUserCredentails writes. makeViewpager comes last and attaches both finished pages.
     */
    @Override
    protected void initUnit() {
        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {

            // Closes the topmost open layer first. The terms close before the detail panel, and
            // only with neither open does the press go to the default back handling.
            @Override
            public void doBack() {
                if (dealTermsAndConditionsVisible) {
                    hideDealTermsAndConditions();
                } else if (dealAgreementVisible) {
                    hideDealAgreement();
                } else {
                    backPressed();
                }
            }
        });
        // Created on the main thread during onCreateView, so it handles messages on the main
        // looper. The message content is ignored.
        menuButtonhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (dealAgreementVisible) {
                    hideDealAgreement();
                }
            }
        };
        // ccs supplies the card's own colours (separator, card foreground and background).
        // getColorSchemeModel() supplies the app-wide ones.
        ccs = clientCardModel.getColourScheme();
        userVnD = UserVouchersAndDeals.getInstance(getActivity());
        // Runs before the card is styled. It only needs the views to exist, and it adds
        // clientcardView to the list before the adapter is set.
        setVouchers();
        setUnitTitle(clientCardModel.getName());
        setBackgroundColour(Color.WHITE);
        applyColourSchemeAndUnitImages();
        setCardHeader();
        setCardSeparator();
        setCardBody();
        setCredits();
        setQrButton();
        // Depends on setCardBody having run at the line above. Otherwise name, email and
        // clientcode would still be null here.
        setUserCredentails();
        makeViewpager();
    }

    @SuppressWarnings("deprecation")
    private void setCardHeader() {

        // ----------------------------------------------------
        // ROUND CORNERS CARD HEADER
        // ----------------------------------------------------
        RelativeLayout cardHeader = (RelativeLayout) cardView.findViewById(R.id.card_header);
        // Header background from ShapeMaker with an eight-value radius array. The first four
        // values are 15 and the last four are 0, and the fill is the logo background colour.
        cardHeader.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[]{15, 15, 15, 15, 0, 0, 0, 0}, 0, null, getColorSchemeModel().getLogoBGColour()));

        // ----------------------------------------------------
        // LOGO
        // ----------------------------------------------------
        ImageView cardHeaderLogo = (ImageView) cardView.findViewById(R.id.card_logo);
        // Picasso scales the logo down to fit inside 800 by 800 pixels while keeping its aspect
        // ratio (resize with centerInside), then sets it on the header ImageView.
        Picasso.with(getActivity()).load(getResourcesModel().getLogoUrl()).resize(800, 800).centerInside().into(cardHeaderLogo);
    }

    private void setCardSeparator() {
        RelativeLayout cardSeparator = (RelativeLayout) cardView.findViewById(R.id.card_separator);
        // The separator takes the card's own separator colour, the same colour used for the card
        // and barcode strokes.
        cardSeparator.setBackgroundColor(ccs.getSeparatorColour());
    }

    @SuppressWarnings("deprecation")
    private void setCardBody() {

        // ----------------------------------------------------
        // USERPIC
        // ----------------------------------------------------
        setUserPicture();

        // ----------------------------------------------------
        // NAME
        // ----------------------------------------------------
        name = (UATextView) cardView.findViewById(R.id.card_name);
        // The value views get the bold app font. The tag views beside them keep their layout font
        // and only get the foreground colour plus a localised label.
        name.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        name.setTextColor(ccs.getCardFGColour());

        UATextView nameTag = (UATextView) cardView.findViewById(R.id.card_name_tag);
        nameTag.setTextColor(ccs.getCardFGColour());
        // Labels are the localised word plus ": ". For example, a name label "Name" becomes "Name:
        // ".
        nameTag.setText(getLanguageString(UALang.clientcard_label_name) + ": ");

        // ----------------------------------------------------
        // EMAIL
        // ----------------------------------------------------
        email = (UATextView) cardView.findViewById(R.id.card_email);
        email.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        email.setTextColor(ccs.getCardFGColour());

        UATextView emailTag = (UATextView) cardView.findViewById(R.id.card_email_tag);
        emailTag.setTextColor(ccs.getCardFGColour());
        emailTag.setText(getLanguageString(UALang.clientcard_label_email) + ": ");

        // ----------------------------------------------------
        // CLIENTCODE
        // ----------------------------------------------------
        clientcode = (UATextView) cardView.findViewById(R.id.card_code);
        clientcode.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
        clientcode.setTextColor(ccs.getCardFGColour());

        UATextView clientcodeTag = (UATextView) cardView.findViewById(R.id.card_code_tag);
        clientcodeTag.setTextColor(ccs.getCardFGColour());
        clientcodeTag.setText(getLanguageString(UALang.clientcard_label_code) + ": ");

        // ----------------------------------------------------
        // EXPAND BUTTON
        // ----------------------------------------------------
        setExpandButton();

        // ----------------------------------------------------
        // BARCODE AND WRAPPER
        // ----------------------------------------------------
        setBarcodeLayout();
    }

    @SuppressWarnings("deprecation")
    private void setUserPicture() {
        // Stays true unless neither image nor thumbnail is usable. Only a real picture gets the
        // tap that opens the full-screen viewer.
        boolean hasPhoto = true;
        photo = (RoundedImageView) cardView.findViewById(R.id.card_user_pic);

        // A usable image must be non-null, not the literal text "null" and not empty. A web URL is
        // loaded through Picasso with placeholder and error drawables. Anything else is passed to
        // BitmapHelper.getDecodedBitmap as encoded image data.
        if (getUserModel().getUserImage() != null && !getUserModel().getUserImage().equals("null") && !getUserModel().getUserImage().isEmpty()) {
            if (Patterns.WEB_URL.matcher(getUserModel().getUserImage()).matches()) {
                Picasso.with(getActivity()).load(getUserModel().getUserImage()).error(R.drawable.image_error).placeholder(R.drawable.image_placeholder).into(photo);
            } else {
                photo.setImageBitmap(BitmapHelper.getDecodedBitmap(getUserModel().getUserImage()));
            }
        } else if (getUserModel().getUserThumb() != null && !getUserModel().getUserThumb().equals("null") && !getUserModel().getUserThumb().isEmpty()
                && Patterns.WEB_URL.matcher(getUserModel().getUserThumb()).matches()) {
            Picasso.with(getActivity()).load(getUserModel().getUserThumb()).error(R.drawable.image_error).placeholder(R.drawable.image_placeholder).into(photo);
        } else {
            // No usable picture: the placeholder drawable is shown and no tap handler is set.
            Picasso.with(getActivity()).load(R.drawable.image_placeholder).into(photo);
            hasPhoto = false;
        }
        if (hasPhoto) {
            photo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrayList<UAImagePair> imagesObjects = new ArrayList<UAImagePair>();
                    // Without an image of its own, the viewer shows the thumbnail that the card shows.
                    String image = getUserModel().getUserImage();
                    if (image == null || image.equals("null") || image.isEmpty()) {
                        image = getUserModel().getUserThumb();
                    }
                    // The viewer receives a single-item list and index 0, so it opens directly on
                    // this photo. The caption is a fixed English string, not a language lookup.
                    imagesObjects.add(new UAImagePair("Your photo", image));
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("image_item_list", imagesObjects);
                    bundle.putInt("index", 0);
                    Fragment fragment = new UAFragImageViewer();
                    navigateTo(fragment, bundle, true, true);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void setExpandButton() {
        RelativeLayout expand = (RelativeLayout) cardView.findViewById(R.id.card_expandLayout);
        // All eight radii are 100, so each corner of the expand button's background is rounded by
        // 100 in the button default background colour.
        expand.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[]{100, 100, 100, 100, 100, 100, 100, 100}, 0, null, getColorSchemeModel().getButtDefaultBG()));

        // The background layout and the icon on it each get a click listener. Both open
        // UAFragClientcardRotated with no arguments.
        expand.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = new UAFragClientcardRotated();
                navigateTo(fragment, null, true, false);
            }
        });

        Fontastic expandBtn = (Fontastic) cardView.findViewById(R.id.card_expandBtn);
        expandBtn.setTextColor(getColorSchemeModel().getButtDefaultFG());
        expandBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = new UAFragClientcardRotated();
                navigateTo(fragment, null, true, false);
            }
        });
    }

    private void setBarcodeLayout() {
        RelativeLayout barcodeWrapper = (RelativeLayout) cardView.findViewById(R.id.card_barcode_wrapper);
        // The stroke width is 1 in the card separator colour. This drawable is not mutated, so the
        // stroke is set on the instance loaded from R.drawable.barcode_wrapper.
        GradientDrawable barcodeWrapperDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.barcode_wrapper);
        barcodeWrapperDrawable.setStroke(1, ccs.getSeparatorColour());
        barcodeWrapper.setBackgroundDrawable(barcodeWrapperDrawable);
    }

    @SuppressWarnings("deprecation")
    private void applyColourSchemeAndUnitImages() {
        // ----------------------------------------------------
        // BG + BORDER AROUND QR
        // ----------------------------------------------------

        GradientDrawable roundGreyBox = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.rounded_grey_box);
        // A drawable loaded from resources shares its constant state with other instances of the
        // same resource unless mutate() is called. Setting the stroke here therefore affects other
        // views drawing rounded_grey_box.
        roundGreyBox.setStroke(1, ccs.getSeparatorColour());

        GradientDrawable clientCardDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card_background);
        // mutate() gives this instance its own state. The card here and the overlay below load the
        // same resource yet keep different strokes and colours.
        clientCardDrawable.mutate();
        clientCardDrawable.setStroke(1, ccs.getSeparatorColour());
        cardView.setBackgroundDrawable(clientCardDrawable);
        // A 2-pixel inset keeps the card's children inside the 1-pixel stroke, so the outline
        // stays visible around the content.
        cardView.setPadding(2, 2, 2, 2);

        RoundedImageView cardBGImage = (RoundedImageView) cardView.findViewById(R.id.card_image);
        LinearLayout cardColourOverlay = (LinearLayout) cardView.findViewById(R.id.card_overlay);

        GradientDrawable colourOverlayDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card_background);
        colourOverlayDrawable.mutate();
        colourOverlayDrawable.setStroke(0, 0);
        // With no background URL (an empty string), the overlay takes the card background colour
        // and the image view is removed from the layout. Otherwise the overlay uses the content
        // colour and the image loads behind it. A null URL would throw at isEmpty().
        if (getResourcesModel().getBGUrl().isEmpty()) {
            colourOverlayDrawable.setColor(ccs.getCardBGColour());
            cardBGImage.setVisibility(View.GONE);
        } else {
            colourOverlayDrawable.setColor(getColorSchemeModel().getContentBGColour());

            Picasso.with(getActivity()).load(getResourcesModel().getBGUrl()).into(cardBGImage);
        }
        cardColourOverlay.setBackgroundDrawable(colourOverlayDrawable);
    }

    private void makeViewpager() {
        tabHost = (PagerSlidingTabStrip) rootView.findViewById(R.id.clientcard_tabs);
        tabHost.setIndicatorColor(getColorSchemeModel().getHeaderFGColour());
        tabHost.setBackgroundColor(getColorSchemeModel().getHeaderBGColour());

        clientcardViewpager = (ViewPager) rootView.findViewById(R.id.clientcard_viewpager);

        // The keys are the page positions: 0 is the voucher page and 1 is the deal page. The tab
        // strip takes its tabs from the adapter built on this array.
        SparseArray<RelativeLayout> detailViews = new SparseArray<RelativeLayout>();
        detailViews.put(0, voucherView);
        detailViews.put(1, dealView);
        // The current elevation is saved before it is set to 0. This keeps the tab strip flush
        // with the action bar, and onDestroy puts the saved value back.
        elevation = ((Template) getActivity()).getSupportActionBar().getElevation();
        ((Template) getActivity()).getSupportActionBar().setElevation(0);
        ClientcardViewpagerAdapter clientcardPagerAdapter = new ClientcardViewpagerAdapter(getActivity(), detailViews);
        clientcardViewpager.setAdapter(clientcardPagerAdapter);
        // Binding the strip to the pager makes tab taps and swipes stay in step without the
        // ActionBar.TabListener callbacks.
        tabHost.setViewPager(clientcardViewpager);
    }

    @SuppressWarnings("deprecation")
    private void setVouchers() {

        vouchersHeader = (UATextView) clientcardView.findViewById(R.id.ccr_vouchers_header);
        vouchersHeader.setTextColor(getResources().getColor(R.color.text_primary));
        vouchersHeader.setText(getLanguageString(UALang.clientcard_vouchers_section_title));

        noVouchersText = (UATextView) clientcardView.findViewById(R.id.ccr_vouchers_no_items);

        vouchersList = (ListView) voucherView.findViewById(R.id.ccv_listview);
        // The header is added before resetVouchers sets the adapter. On Android versions before
        // 4.4, ListView rejects addHeaderView once an adapter is set.
        vouchersList.addHeaderView(clientcardView);

        // The refresh is asynchronous. resetVouchers below first shows the data already held, and
        // updateUvnD's callback rebuilds the lists when the server replies.
        if (mBundle.containsKey(UPDATE_DEALS)) {
            if (mBundle.getBoolean(UPDATE_DEALS)) {
                updateUvnD();
            }
        }

        resetVouchers();

        vouchersList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the card header view
                if (position > 0) {
                    // The row index includes the header, so it is shifted by one. For example, the
                    // third voucher is row 3 and maps to vouchers[2]. The panel is filled before
                    // setDealAgreement and showDealAgreement animate it in.
                    initDealDetail(vouchers[position - 1]);
                    setDealAgreement();
                    showDealAgreement();
                }
            }
        });
    }

    /**
     * Rebuilds the voucher list and then the deal list from the current store. This is the only
     * place the merged vouchers array and its adapter are replaced, so the click listener's
     * indices always match what is shown.
     */
    private void resetVouchers() {
        Object[] dealVouchers = userVnD.getDealVouchers();
        Object[] loyaltyVouchers = userVnD.getLoyaltyVouchers();
        // For example, 2 deal vouchers and 3 loyalty vouchers give an array of 5. The deal
        // vouchers go to indices 0 and 1, the loyalty vouchers to 2, 3 and 4.
        vouchers = new Object[dealVouchers.length + loyaltyVouchers.length];
        for (int i = 0; i < dealVouchers.length; i++) {
            vouchers[i] = dealVouchers[i];
        }
        for (int j = 0; j < loyaltyVouchers.length; j++) {
            vouchers[dealVouchers.length + j] = loyaltyVouchers[j];
        }
        if (vAdapter != null) {
            vAdapter.clear();
        }
        vAdapter = new UAClientcardAdapter(getActivity(), vouchers, getColorSchemeModel(), getUserModel());
        vouchersList.setAdapter(vAdapter);

        // The empty message is styled and shown only when both sources are empty. The card header
        // still shows above it.
        if (dealVouchers.length == 0 && loyaltyVouchers.length == 0) {
            noVouchersText.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
            noVouchersText.setTextColor(getResources().getColor(R.color.text_primary));
            noVouchersText.setText(getLanguageString(UALang.clientcard_no_vouchers_available_text));
            noVouchersText.setVisibility(View.VISIBLE);
        } else {
            noVouchersText.setVisibility(View.GONE);
        }

        // Rebuilding the deals here keeps both pages on the same data. setDeals also hides the
        // unit loader and closes any open pDialog at the end of a refresh.
        setDeals();
    }

    @SuppressWarnings("deprecation")
    private void setDeals() {
        dealsList = (ListView) dealView.findViewById(R.id.ccd_listview);
        // final so the handler below can index into this same array that the adapter was built
        // from.
        final Object[] loyaltyDeals = userVnD.getLoyaltyDeals();
        UATextView noDealsText = (UATextView) dealView.findViewById(R.id.ccd_no_results);

        if (loyaltyDeals.length > 0) {
            noDealsText.setVisibility(View.GONE);
            dealsList.setVisibility(View.VISIBLE);

            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The handler reads arg1 as an index into loyaltyDeals and ignores -1. For
                    // example, arg1 = 0 opens the first deal in the detail panel.
                    if (msg.arg1 != -1) {
                        initDealDetail(loyaltyDeals[msg.arg1]);
                        setDealAgreement();
                        showDealAgreement();
                    }
                }
            };

            UAClientcardAdapter adapter = new UAClientcardAdapter(getActivity(), loyaltyDeals, getColorSchemeModel(), getUserModel(), handler);
            dealsList.setAdapter(adapter);

        } else {
            noDealsText.setVisibility(View.VISIBLE);
            dealsList.setVisibility(View.GONE);
            noDealsText.setText(getLanguageString(UALang.clientcard_no_deals_available_text));
        }
        // A detached fragment (getActivity() null) or a missing navigation throws here. The
        // exception is logged so the pDialog dismissal below still runs.
        try {
            ((Template) getActivity()).getUaNavigation().hideUnitLoader();
        } catch (NullPointerException e) {
            UALogger.logException(TAG, e);
        }
        // Use and delete requests show pDialog and, on success, reach this method. This is where
        // their progress dialog is closed.
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    private void setQrButton() {

        RelativeLayout qrButton = (RelativeLayout) clientcardView.findViewById(R.id.ccr_qr_wrapper);

        UATextView qrTag = (UATextView) clientcardView.findViewById(R.id.ccr_qr_tag);
        // The first two words of the label are shown on two lines; a one-word label on one.
        String[] qrTagText = getLanguageString(UALang.clientcard_more_credits_label).split(" ");
        // For example, a three-word label "Get more credits" becomes "Get" above "more". A
        // one-word label is shown alone with no line break.
        qrTag.setText(qrTagText[0] + (qrTagText.length > 1 ? "\n" + qrTagText[1] : ""));

        qrButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent qrI = new Intent(getActivity(), ZBarScannerActivity.class);
                // 64 is the ZBar QR code symbol type
                qrI.putExtra("SCAN_MODES", new int[]{64});
                // The scan result comes back to onActivityResult with this request code.
                startActivityForResult(qrI, ZBAR_SCANNER_REQUEST);
            }
        });
    }

    private void setCredits() {
        UATextView creditsTag = (UATextView) clientcardView.findViewById(R.id.ccr_credits_tag);

        String[] creditsTagText = getLanguageString(UALang.clientcard_voucher_credits_label).split(" ");
        // Same two-line split as the QR tag. Only the first two words of the credits label are
        // shown.
        creditsTag.setText(creditsTagText[0] + (creditsTagText.length > 1 ? "\n" + creditsTagText[1] : ""));

        credits = (Impact) clientcardView.findViewById(R.id.ccr_credits);
        formulateCredits();
    }

    /**
     * Shows the credit count padded to at least three digits. Zero or below, including -1, shows
     * "000"; 7 shows "007"; 42 shows "042"; 1234 shows "1234" unpadded.
     */
    private void formulateCredits() {

        // Looks the view up again when setCredits has not yet assigned it.
        if (credits == null) {
            credits = (Impact) clientcardView.findViewById(R.id.ccr_credits);
        }

        if (getUserModel().getCredits() <= 0) {
            credits.setText("000");
        } else if (getUserModel().getCredits() < 10) {
            credits.setText("00" + getUserModel().getCredits());
        } else if (getUserModel().getCredits() < 100) {
            credits.setText("0" + getUserModel().getCredits());
        } else {
            credits.setText(getUserModel().getCredits() + "");
        }
    }

    private void setUserCredentails() {
        name.setText(getUserModel().getFirstname() + " " + getUserModel().getLastname());
        name.setText(getUserModel().getFirstname() + " " + getUserModel().getLastname());

        email.setText(getUserModel().getEmail());

        clientcode.setText(getUserModel().getClientcode());

        // The barcode image is found here rather than in setBarcodeLayout, which only styles its
        // wrapper.
        barcode = (ImageView) cardView.findViewById(R.id.card_barcode);
        // A user without a barcode keeps the bundled barcode image: Picasso refuses an empty path.
        Picasso.with(getActivity()).load(getUserModel().getBarcode().isEmpty() ? null : getUserModel().getBarcode()).placeholder(R.drawable.barcode).error(R.drawable.barcode).into(barcode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or another request code does nothing. On success the intent's
        // "SCAN_RESULT" extra is read, so data is expected to be non-null.
        if (resultCode == Activity.RESULT_OK && requestCode == ZBAR_SCANNER_REQUEST) {
            // Shown before the request starts. creditsHandler dismisses it first, whatever the
            // outcome.
            pDialog = progDialog.show();
            addCredits(data.getStringExtra("SCAN_RESULT"));
        }
    }

    /**
     * Posts the scanned code with the user uid to the add-credits endpoint. The handler reads arg1
     * as the outcome: 1 carries a JSONObject, 0 an ApiRequest.ApiError, and any other value is
     * treated as a general server error.
     */
    private void addCredits(String qrResult) {
        Handler creditsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pDialog.dismiss();
                if (msg.arg1 == 1) {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // With success false, nothing changes and no message is shown. A missing
                        // key is only logged.
                        if (obj.getBoolean("success")) {
                            updateCredits(obj.getInt(CREDITS_ADDED));
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                } else if (msg.arg1 == 0) {
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    String text;
                    // An absent error key, or the literal "null", falls back to the generic server
                    // error text. Otherwise the key itself is looked up as a language string.
                    if (error.getKey() == null || error.getKey().equals("null")) {
                        text = getLanguageString(UALang.general_alert_errorserver_text);
                    } else {
                        text = getLanguageString(error.getKey());
                    }
                    UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title), text, getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                } else {
                    UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title), getLanguageString(UALang.general_alert_errorserver_text), getLanguageString(UALang.general_alert_errorserver_button_ok),
                            null);
                }
            }
        };
        // If put throws, the exception is logged and the request is still sent with whatever keys
        // were added.
        JSONObject creditsJson = new JSONObject();
        try {
            creditsJson.put(USER_UID, getUserModel().getUserUid());
            creditsJson.put(CREDITCODE_UID, qrResult);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        // The URL is the base API string resource followed by the add-credits path resource.
        ApiRequest.makeRequestForResponse(false, getString(R.string.base_api_url) + getString(R.string.clientcard_add_credits), getActivity(), creditsJson, "basic", creditsHandler);
    }

    private void updateCredits(int credits) {

        // -1 means the user has no credits yet
        if (getUserModel().getCredits() == -1) {
            // Here -1 marks no credits rather than a balance. One extra is added so the result
            // counts from 0: with 5 credits added, -1 + 5 + 1 = 5, while an existing 3 becomes 3 +
            // 5 = 8.
            getUserModel().setCredits(getUserModel().getCredits() + credits + 1);
        } else {
            getUserModel().setCredits(getUserModel().getCredits() + credits);
        }
        // The model is updated before the view reads it; the progress dialog is already closed.
        showCreditsSuccess();
        updateCreditsView();
        // Rebuilds the deal page from the data already held, without a server call, so the deal
        // adapter is built again after the balance changes. It also dismisses pDialog again if
        // still set.
        setDeals();
    }

    private void showCreditsSuccess() {
        UAMessage.showAlert(getActivity(), getLanguageString(UALang.clientcard_qr_alert_credits_added_title), getLanguageString(UALang.clientcard_qr_alert_credits_added_text), getLanguageString(UALang.clientcard_qr_alert_credits_added_button_ok),
                null);
    }

    /**
     * Writes the raw count first, then overwrites it with the same three-digit padding as
     * formulateCredits. For example, 8 ends as "008".
     */
    private void updateCreditsView() {

        if (credits == null) {
            credits = (Impact) clientcardView.findViewById(R.id.ccr_credits);
        }
        credits.setText(getUserModel().getCredits() + "");
        if (getUserModel().getCredits() <= 0) {
            credits.setText("000");
        } else if (getUserModel().getCredits() < 10) {
            credits.setText("00" + getUserModel().getCredits());
        } else if (getUserModel().getCredits() < 100) {
            credits.setText("0" + getUserModel().getCredits());
        } else {
            credits.setText(getUserModel().getCredits() + "");
        }
    }

    /**
     * True when the arguments contain the key "UAFragHome:userRegister", whatever value it holds.
     */
    public boolean userRegisteringFromHomeDeal() {
        return mBundle.containsKey("UAFragHome:userRegister");
    }

    @SuppressWarnings("deprecation")
    private void initDealDetail(Object item) {

        dealAgreementCreditsWrapper = (RelativeLayout) rootView.findViewById(R.id.ccdv_credits_wrapper);
        // Resets the opacity to full in case it was changed while showing an earlier item.
        dealAgreementCreditsWrapper.setAlpha(1);

        expWrapper = (LinearLayout) rootView.findViewById(R.id.ccdv_exp_wrapper);

        dealAgreementHeader = (RelativeLayout) rootView.findViewById(R.id.ccdv_bottom_bar);
        agreementSpacer = rootView.findViewById(R.id.cc_deal_agreement_header_spacer);

        // A balance of -1 (no credits yet) is shown as 0 in the bottom bar.
        setBottomBarCredits(getUserModel().getCredits() == -1 ? 0 : getUserModel().getCredits());

        // An item of none of these three types only refreshes the credits bar. The other panel
        // parts stay as the previous item left them.
        if (item instanceof DealItem) {
            iniDealItem((DealItem) item);
        }

        if (item instanceof DealVoucherItem) {
            iniDealVoucherItem((DealVoucherItem) item);
        }

        if (item instanceof LoyaltyVoucherItem) {
            iniLoyaltyVoucherItem((LoyaltyVoucherItem) item);
        }
    }

    /**
     * setCreditsCost(-1) hides the cost view, and setPrice then shows that same ccdv_credits_cost
     * view with a currency amount instead. The order matters, since the reverse would hide the
     * price.
     */
    private void iniDealVoucherItem(DealVoucherItem item) {
        setCreditsCost(-1);
        setPrice(item.getPrice());
        setTitle(item.getName());
        setDescription(item.getDescription());
        setButton(getLanguageString(UALang.clientcard_voucher_button_use), item);
        setBarcode(item.getBarcode());
        setRemoveText(item);
        setExpiration(-1);
        setDisclaimer(null);
        // Runs last because it reads the credits and expiry wrapper visibility set by
        // setCreditsCost and setExpiration just before.
        removeHeaderCheck();
    }

    /**
     * Like a deal voucher, but with no price and with an expiry date taken from the item.
     */
    private void iniLoyaltyVoucherItem(LoyaltyVoucherItem item) {
        setCreditsCost(-1);
        setTitle(item.getName());
        setDescription(item.getDescription());
        setButton(getLanguageString(UALang.clientcard_voucher_button_use), item);
        setBarcode(item.getBarcode());
        setRemoveText(item);
        setExpiration(item.getExpiration());
        setDisclaimer(null);
        removeHeaderCheck();
    }

    /**
     * A deal shows its credit cost, a purchase button, its end date and its terms. It has no
     * barcode or remove link because it is not owned yet.
     */
    private void iniDealItem(DealItem item) {
        setCreditsCost(item.getCredits());
        setTitle(item.getName());
        setDescription(item.getDescription());
        setButton(getLanguageString(UALang.clientcard_voucher_button_purchase), item);
        setExpiration(item.getEnd());
        setBarcode(null);
        setRemoveText(null);
        setDisclaimer(item.getDisclaimer());
        removeHeaderCheck();
    }

    /**
     * A negative price is clamped to 0 before formatting. For example, -3.5 is shown as the
     * formatted currency for 0.
     */
    private void setPrice(double price) {
        UATextView priceTV = (UATextView) rootView.findViewById(R.id.ccdv_credits_cost);
        priceTV.setTextColor(getResources().getColor(R.color.text_secondary));
        priceTV.setVisibility(View.VISIBLE);
        if (price < 0)
            price = 0;
        priceTV.setText(UACurrency.getFormattedCurrency(getActivity(), price));
    }

    /**
     * A null item hides the remove link. Otherwise the link asks for confirmation and then deletes
     * that voucher.
     */
    private void setRemoveText(Object item) {
        UATextView removeText = (UATextView) rootView.findViewById(R.id.ccdv_remove);

        if (item != null) {
            removeText.setText(getLanguageString(UALang.clientcard_voucher_label_remove));
            removeText.setVisibility(View.VISIBLE);
            removeText.setTextColor(getResources().getColor(R.color.text_secondary));

            final Object myItem = item;
            removeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog cannot be cancelled, so one of the two buttons must be pressed.
                    // Yes closes the panel, shows the progress dialog and starts the delete, in
                    // that order.
                    new AlertDialog.Builder(getActivity()).setMessage(getLanguageString(UALang.clientcard_voucher_alert_remove_text)).setCancelable(false).setPositiveButton(getLanguageString(UALang.clientcard_voucher_alert_remove_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            hideDealAgreement();
                            pDialog = progDialog.show();
                            deleteVoucher(myItem);
                        }
                    }).setNegativeButton(getLanguageString(UALang.clientcard_voucher_alert_remove_button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create().show();

                }
            });
        } else {
            removeText.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the spacer above the panel's content. If the credits wrapper or the expiry wrapper is
     * visible, the bottom bar header shows and the spacer is slide_up_spacer tall. Otherwise the
     * header is hidden and the spacer grows by its height. For example, a 120 px header and a 200
     * px dimension give a 320 px spacer. Before the first layout, getHeight() is 0 and the spacer
     * gets only the dimension.
     */
    private void removeHeaderCheck() {
        if (dealAgreementCreditsWrapper.getVisibility() == View.VISIBLE) {
            agreementSpacer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getActivity().getResources().getDimensionPixelSize(R.dimen.slide_up_spacer)));
            dealAgreementHeader.setVisibility(View.VISIBLE);
        } else if (expWrapper.getVisibility() == View.VISIBLE) {
            agreementSpacer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getActivity().getResources().getDimensionPixelSize(R.dimen.slide_up_spacer)));
            dealAgreementHeader.setVisibility(View.VISIBLE);
        } else {
            int newHeight = dealAgreementHeader.getHeight() + getActivity().getResources().getDimensionPixelSize(R.dimen.slide_up_spacer);
            agreementSpacer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newHeight));
            dealAgreementHeader.setVisibility(View.GONE);
        }
    }

    private void setBarcode(String barcode) {
        RelativeLayout barcodeWrapper = (RelativeLayout) rootView.findViewById(R.id.ccdv_barcodeWrapper);

        // A null barcode hides the whole wrapper. Otherwise Picasso loads the string as the image
        // location.
        if (barcode != null) {
            barcodeWrapper.setVisibility(View.VISIBLE);
            ImageView barcodeIV = (ImageView) rootView.findViewById(R.id.ccdv_barcode);
            Picasso.with(getActivity()).load(barcode).into(barcodeIV);
        } else {
            barcodeWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means no credit cost. The cost text is removed and the credits wrapper turns INVISIBLE,
     * which removeHeaderCheck treats as hidden. Any other value, for example 25, is shown as "25"
     * followed by the localised credits label.
     */
    private void setCreditsCost(int credits) {
        UATextView creditsCost = (UATextView) rootView.findViewById(R.id.ccdv_credits_cost);
        if (credits == -1) {
            creditsCost.setVisibility(View.GONE);
            dealAgreementCreditsWrapper.setVisibility(View.INVISIBLE);
        } else {
            creditsCost.setVisibility(View.VISIBLE);
            creditsCost.setText(credits + " " + getLanguageString(UALang.clientcard_label_credits));
            creditsCost.setTextColor(getResources().getColor(R.color.text_secondary));
            dealAgreementCreditsWrapper.setVisibility(View.VISIBLE);
        }
    }

    private void setTitle(String title) {
        UATextView titleTV = (UATextView) rootView.findViewById(R.id.ccdv_title);
        titleTV.setText(title);
    }

    private void setDescription(String description) {
        UATextView descriptionTV = (UATextView) rootView.findViewById(R.id.ccdv_description);
        descriptionTV.setText(description);
        descriptionTV.setTextColor(getResources().getColor(R.color.text_secondary));
    }

    private void setButton(String text, Object item) {
        UAButton button = (UAButton) rootView.findViewById(R.id.ccdv_btn);
        if (item instanceof DealItem) {
            // Only deals fetch the checkbox. The field then keeps that reference, and
            // hideDealAgreement unchecks it on every close.
            agreementAgreeCheckbox = (CheckBox) rootView.findViewById(R.id.cc_agreement_terms_checkbox);
            button.setText(getLanguageString(UALang.clientcard_voucher_button_purchase));
        } else {
            button.setText(getLanguageString(UALang.clientcard_voucher_button_use));
        }

        // The passed-in text is the label that stays on the button, replacing the one set in the
        // branch above.
        button.setText(text);
        final Object myItem = item;
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Buying a deal needs two checks in order: the terms checkbox must be ticked, then
                // the balance must cover the cost. For example, 30 credits against a 25-credit
                // deal opens the confirmation, while 20 shows the not-enough-credits alert. A
                // balance of -1 fails against any cost of 0 or more.
                if (myItem instanceof DealItem) {
                    if (agreementAgreeCheckbox.isChecked()) {
                        if (getUserModel().getCredits() >= ((DealItem) myItem).getCredits()) {
                            String name = ((DealItem) myItem).getName();
                            String credits = ((DealItem) myItem).getCredits() + "";

                            UALanguage lang = UAModel.getInstance(getActivity()).getLanguage();
                            // The buy text receives the deal name and its cost as its two
                            // placeholders, in that order.
                            String text = lang.getStringWithPlaceholder(UALang.clientcard_voucher_alert_buy_text, new String[]{name, credits});
                            new AlertDialog.Builder(getActivity()).setTitle(getLanguageString(UALang.clientcard_voucher_alert_buy_title)).setMessage(text).setCancelable(true).setPositiveButton(getLanguageString(UALang.clientcard_voucher_alert_buy_button_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    hideDealAgreement();
                                    pDialog = progDialog.show();
                                    purchaseDeal((DealItem) myItem);
                                }
                            }).setNegativeButton(getLanguageString(UALang.clientcard_voucher_alert_buy_button_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).create().show();
                        } else {

                            UAMessage.showAlert(getActivity(), getLanguageString(UALang.clientcard_qr_alert_fail_title), getLanguageString(UALang.clientcard_voucher_alert_nocredits), getLanguageString(UALang.clientcard_voucher_alert_nocredits_button_ok),
                                    new Handler(new Handler.Callback() {

                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            return false;
                                        }
                                    }));
                        }
                    } else {
                        UAMessage.showAlert(getActivity(), getLanguageString(UALang.home_deal_voucher_terms_error_title), getLanguageString(UALang.home_deal_voucher_terms_error_text), getLanguageString(UALang.home_deal_voucher_terms_error_button_ok), null);
                    }
                } else {
                    // Any non-deal item is treated as a voucher to use, after a confirmation that
                    // cannot be cancelled.
                    new AlertDialog.Builder(getActivity()).setMessage(getLanguageString(UALang.clientcard_voucher_alert_use_text)).setCancelable(false).setPositiveButton(getLanguageString(UALang.clientcard_voucher_alert_use_button_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            hideDealAgreement();
                            pDialog = progDialog.show();
                            useVoucher(myItem);
                        }
                    }).setNegativeButton(getLanguageString(UALang.clientcard_voucher_alert_use_button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create().show();
                }
            }
        });
    }

    /**
     * Unlike setCredits, every space in the label becomes a line break. For example, a three-word
     * label shows on three lines.
     */
    private void setBottomBarCredits(int credits) {
        Impact creditsCount = (Impact) rootView.findViewById(R.id.ccdv_credits_count);
        creditsCount.setText(credits + "");

        UATextView credits_tag = (UATextView) rootView.findViewById(R.id.ccdv_credits_tag);
        credits_tag.setTextColor(getResources().getColor(R.color.white));
        credits_tag.setText(getLanguageString(UALang.clientcard_voucher_credits_label).replace(" ", "\n"));
    }

    private void setExpiration(long expiration) {
        UATextView expirationTag = (UATextView) rootView.findViewById(R.id.ccdv_expTag);
        UATextView expirationText = (UATextView) rootView.findViewById(R.id.ccdv_exp);

        // -1 means no expiry. The tag and date are removed, and the wrapper turns INVISIBLE so
        // removeHeaderCheck sees it as hidden.
        if (expiration == -1) {
            expirationTag.setVisibility(View.GONE);
            expirationText.setVisibility(View.GONE);
            expWrapper.setVisibility(View.INVISIBLE);
        } else {
            expirationTag.setText(getLanguageString(UALang.clientcard_expire_label));
            expirationTag.setTextColor(getResources().getColor(R.color.text_secondary));
            expirationTag.setVisibility(View.VISIBLE);

            expirationText.setText(getDate(expiration));
            expirationText.setTextColor(getResources().getColor(R.color.text_secondary));
            expirationText.setVisibility(View.VISIBLE);
            expWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The timestamp is in seconds and is multiplied by 1000 for Date. It is formatted as
     * day-month-year in the device time zone. For example, 86400 becomes 86,400,000 ms, which is
     * "02-01-1970" in UTC.
     */
    private String getDate(long timestamp) {
        Date date = new Date(timestamp * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Builds the delete URL from the item's type and uid: loyalty vouchers use the client card
     * delete path, deal vouchers the home delete path. Any other type leaves the URL empty. On
     * success updateUvnD refreshes, and its rebuild ends in setDeals dismissing pDialog. Other
     * outcomes dismiss it here.
     */
    private void deleteVoucher(Object item) {

        StringBuilder url = new StringBuilder();

        final Object myItem = item;

        if (myItem instanceof LoyaltyVoucherItem) {
            String voucher_uid = ((LoyaltyVoucherItem) myItem).getUid();
            url.append(getString(R.string.base_api_url));
            url.append(getString(R.string.clientcard_delete_voucher));
            url.append(voucher_uid);
        }

        if (myItem instanceof DealVoucherItem) {
            String voucher_uid = ((DealVoucherItem) myItem).getUid();
            url.append(getString(R.string.base_api_url));
            url.append(getString(R.string.home_delete_voucher));
            url.append(voucher_uid);
        }

        Handler deleteVoucherHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        if (obj.getBoolean("success")) {
                            updateUvnD();
                        } else if (pDialog != null) {
                            pDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                } else if (msg.arg1 == 0) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    // The same error key rule as the credits request. The key, unless absent or
                    // "null", names the language string to show.
                    UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title),
                            error.getKey() == null || error.getKey().equals("null") ? getLanguageString(UALang.general_alert_errorserver_text) : getLanguageString(error.getKey()),
                            getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                } else {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title),
                            getLanguageString(UALang.general_alert_errorserver_text), getLanguageString(UALang.general_alert_errorserver_button_ok), null);

                }
            }
        };
        // Sent without a JSON body. The voucher is identified only by the uid at the end of the
        // URL.
        ApiWithoutPostRequest.makeRequestForResponse(false, url.toString(), getActivity(), "basic", deleteVoucherHandler);
    }

    /**
     * Same shape as deleteVoucher, but with the use paths. Success refreshes the lists, and the
     * refresh's setDeals closes pDialog.
     */
    private void useVoucher(Object item) {

        StringBuilder url = new StringBuilder();

        final Object myItem = item;

        if (myItem instanceof LoyaltyVoucherItem) {
            String voucher_uid = ((LoyaltyVoucherItem) myItem).getUid();
            url.append(getString(R.string.base_api_url));
            url.append(getString(R.string.clientcard_use_voucher));
            url.append(voucher_uid);
        }

        if (myItem instanceof DealVoucherItem) {
            String voucher_uid = ((DealVoucherItem) myItem).getUid();
            url.append(getString(R.string.base_api_url));
            url.append(getString(R.string.home_use_voucher));
            url.append(voucher_uid);
        }

        Handler useVoucherHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        if (obj.getBoolean("success")) {
                            updateUvnD();

                        } else if (pDialog != null) {
                            pDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                } else if (msg.arg1 == 0) {
                    pDialog.dismiss();
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title),
                            error.getKey() == null || error.getKey().equals("null") ? (getLanguageString(UALang.general_alert_errorserver_text)) : getLanguageString(error.getKey()),
                            getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                } else {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title),
                            getLanguageString(UALang.general_alert_errorserver_text), getLanguageString(UALang.general_alert_errorserver_button_ok), null);

                }
            }
        };
        ApiWithoutPostRequest.makeRequestForResponse(false, url.toString(), getActivity(), "basic", useVoucherHandler);
    }

    /**
     * Posts the user uid and deal uid to the buy endpoint. On success it starts a refresh, lowers
     * the local balance by the deal's cost, and replaces this screen with a new instance whose
     * arguments carry UPDATE_DEALS set to true.
     */
    private void purchaseDeal(final DealItem item) {
        Handler purchaseHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        if (obj.getBoolean("success")) {

                            // The refresh's callback checks isAdded, so once this screen is
                            // replaced it skips rebuilding these lists.
                            updateUvnD();

                            // A local deduction with no reload from the server. For example, 30
                            // credits minus a 25-credit deal leaves 5, which the new instance
                            // shows through formulateCredits.
                            getUserModel().setCredits(getUserModel().getCredits() - item.getCredits());
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(UPDATE_DEALS, true);
                            // The screen is replaced by a new instance with UPDATE_DEALS=true, so
                            // the new one fetches the lists again when it is built. This screen's
                            // dialog closes here: its lists are no longer rebuilt.
                            pDialog.dismiss();
                            navigateWithNewPrimary(new UAFragClientcardRegistered(), bundle, false);

                        } else if (pDialog != null) {
                            pDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                } else if (msg.arg1 == 0) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title),
                            error.getKey() == null || error.getKey().equals("null") ? (getLanguageString(UALang.general_alert_errorserver_text)) : getLanguageString(error.getKey()),
                            getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                } else {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title),
                            getLanguageString(UALang.general_alert_errorserver_text), getLanguageString(UALang.general_alert_errorserver_button_ok), null);
                }
            }
        };
        JSONObject purchaseJson = new JSONObject();
        try {
            purchaseJson.put(USER_UID, getUserModel().getUserUid());
            purchaseJson.put("deal_uid", item.getUid());
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        ApiRequest.makeRequestForResponse(false, getString(R.string.base_api_url) + getString(R.string.clientcard_buy_deal), getActivity(), purchaseJson, "basic", purchaseHandle);
    }

    private void updateUvnD() {

        // After the server refresh completes, both tabs are rebuilt from the updated userVnD, unless
        // this screen was replaced meanwhile (a purchase puts a new one in its place).
        userVnD.requestServerUpdate(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isAdded()) {
                    resetVouchers();
                }
            }
        }, getUserModel().getUserUid(), clientCardModel.getUid());

    }

    /**
     * The same server refresh as the no-argument form, but the callback rebuilds the lists without
     * checking isAdded.
     */
    private void updateUvnD(final DealItem item) {

        userVnD.requestServerUpdate(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                resetVouchers();
            }
        }, getUserModel().getUserUid(), clientCardModel.getUid());

    }

    /**
     * Finds the panel and terms layers and leaves both INVISIBLE until showDealAgreement runs. It
     * needs agreementSpacer, so initDealDetail must run first, as both callers do. The two
     * animations stored here get a 100 ms start delay, while the show and hide methods load fresh
     * animations of their own.
     */
    private void setDealAgreement() {
        dealAgreementWrapper = (RelativeLayout) rootView.findViewById(R.id.cc_deal_agreement_root);
        dealAgreementWrapper.setVisibility(View.INVISIBLE);

        dealTermsWrapper = (RelativeLayout) rootView.findViewById(R.id.cc_deal_terms_root);
        dealTermsWrapper.setVisibility(View.INVISIBLE);

        // Tapping the spacer area above the panel closes the panel, but only while it is open. The
        // listener is replaced on every call.
        agreementSpacer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dealAgreementVisible)
                    hideDealAgreement();
            }
        });

        bottomDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        bottomUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
        bottomDown.setStartOffset(100);
        bottomUp.setStartOffset(100);

        setDealTermsAndConditions();
    }

    private void setDealTermsAndConditions() {
        // The close button on the terms layer gets a localised label and slides the layer away
        // again.
        UAButton closeBtn = (UAButton) rootView.findViewById(R.id.cc_terms_close_btn);
        closeBtn.setText(getLanguageString(UALang.general_button_close));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDealTermsAndConditions();
            }
        });
    }

    private void hideDealTermsAndConditions() {
        // The flag is cleared when the slide starts, so a quick back press goes to the panel. The
        // action bar returns only when the slide has finished.
        Animation bottomDownTnC = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        bottomDownTnC.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                dealTermsAndConditionsVisible = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showActionBar();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dealTermsWrapper.startAnimation(bottomDownTnC);
        // The view is made INVISIBLE right after its animation starts. A parent still draws a
        // child while it has an animation, so the slide-out plays and the view then stays hidden.
        dealTermsWrapper.setVisibility(View.INVISIBLE);
        dealTermsWrapper.setClickable(false);
    }

    private void showDealTermsAndConditions() {
        // The flag is set when the slide starts. The action bar is hidden once the terms cover the
        // screen.
        Animation bottomUpTnC = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
        bottomUpTnC.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                dealTermsAndConditionsVisible = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideActionBar();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dealTermsWrapper.startAnimation(bottomUpTnC);
        dealTermsWrapper.setVisibility(View.VISIBLE);
        dealTermsWrapper.setClickable(true);
    }

    /**
     * Stops listening for menu presses, fades the dark overlay from 0.8 to 0 and clears the flag
     * at the start of the slide. It then unchecks the terms box, so the next deal needs the terms
     * accepted again.
     */
    private void hideDealAgreement() {
        ((Template) getActivity()).getUaNavigation().de_registerMenuPressedListener();
        Animation bottomDownAgree = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        bottomDownAgree.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View layoutOverlay = rootView.findViewById(R.id.ccdv_layout_overlay);
                AlphaAnimation overlayFade = new AlphaAnimation(0.8f, 0.0f);
                overlayFade.setDuration(300);
                overlayFade.setFillAfter(true);
                layoutOverlay.setVisibility(View.VISIBLE);
                layoutOverlay.startAnimation(overlayFade);
                dealAgreementVisible = false;

                // With fragments on the back stack the menu icon turns back to an arrow, otherwise
                // to the burger.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    ((Template) getActivity()).getUaNavigation().changeMenuState(IconState.ARROW, true);
                } else {
                    ((Template) getActivity()).getUaNavigation().changeMenuState(IconState.BURGER, true);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Null until a deal has been opened, since only setButton assigns it.
        if (agreementAgreeCheckbox != null) {
            agreementAgreeCheckbox.setChecked(false);
        }
        dealAgreementWrapper.startAnimation(bottomDownAgree);
        dealAgreementWrapper.setVisibility(View.INVISIBLE);
        dealAgreementWrapper.setClickable(false);
    }

    /**
     * The menu listener is registered before the slide so a menu press during the animation
     * already closes the panel. At the start the overlay fades to 0.8, the flag turns true and the
     * menu icon becomes an X.
     */
    private void showDealAgreement() {
        Animation bottomUpAgree = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
        ((Template) getActivity()).getUaNavigation().registerMenuPressedListener(menuButtonhandler);
        bottomUpAgree.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                AlphaAnimation overlayFade = new AlphaAnimation(0.0f, 0.8f);
                overlayFade.setDuration(300);
                overlayFade.setFillAfter(true);

                View layoutOverlay = rootView.findViewById(R.id.ccdv_layout_overlay);
                layoutOverlay.setVisibility(View.VISIBLE);
                layoutOverlay.startAnimation(overlayFade);

                dealAgreementVisible = true;

                ((Template) getActivity()).getUaNavigation().changeMenuState(IconState.X, true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        dealAgreementWrapper.startAnimation(bottomUpAgree);
        dealAgreementWrapper.setVisibility(View.VISIBLE);
        dealAgreementWrapper.setClickable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((Template) getActivity()).getSupportActionBar().setElevation(elevation);
    }

    private void setDisclaimer(final String disclaimer) {
        // A null disclaimer hides the whole terms row, checkbox included. Otherwise the terms
        // layer gets the header and body text, and the agree label gets a link-styled terms word.
        if (disclaimer != null) {
            UATextView disclaimerHeaderText = (UATextView) rootView.findViewById(R.id.cc_deal_terms_header_text);
            disclaimerHeaderText.setTextColor(getResources().getColor(R.color.ua_primary));
            disclaimerHeaderText.setText(getLanguageString(UALang.home_deal_voucher_terms));

            rootView.findViewById(R.id.cc_agreement_terms_wrapper).setVisibility(View.VISIBLE);
            UATextView disclaimerBody = (UATextView) rootView.findViewById(R.id.cc_deal_terms_body_text);
            disclaimerBody.setText(disclaimer);

            agreementAgreeText = (UATextView) rootView.findViewById(R.id.cc_agreement_terms_text);
            // Html.fromHtml turns the markup into a styled span: the agree text followed by the
            // terms word in blue and underlined.
            agreementAgreeText.setText(Html.fromHtml(getLanguageString(UALang.home_deal_voucher_terms_agree) + " <font color='#0645AD'><u>" + getLanguageString(UALang.home_deal_voucher_terms) + "<u></font>"), BufferType.SPANNABLE);

            agreementAgreeText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While pressed or dragged the terms word turns black, and on release it
                    // returns to the blue underlined style. This gives a pressed look without a
                    // selector drawable.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        agreementAgreeText.setText(Html.fromHtml(getLanguageString(UALang.home_deal_voucher_terms_agree) + " <font color='black'>" + getLanguageString(UALang.home_deal_voucher_terms) + "</font>"), BufferType.SPANNABLE);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        agreementAgreeText.setText(Html.fromHtml(getLanguageString(UALang.home_deal_voucher_terms_agree) + " <font color='#0645AD'><u>" + getLanguageString(UALang.home_deal_voucher_terms) + "<u></font>"), BufferType.SPANNABLE);
                    }

                    // Returning false leaves the event unconsumed, so the click listener below
                    // still receives the tap.
                    return false;
                }
            });

            agreementAgreeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDealTermsAndConditions();
                }
            });

        } else {
            rootView.findViewById(R.id.cc_agreement_terms_wrapper).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab's position is the pager page: 0 for vouchers, 1 for deals.
        clientcardViewpager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

}
