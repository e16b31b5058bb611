/*
 * Shows one item of a list unit as a detail screen: a header with title, subtitle and
 * previous/next arrows, a single image or a carousel, and detail rows that can open the dialer, a
 * mail chooser or a map app. onCreate loads the list model; onCreateView inflates the layout,
 * injects detailsContainer, records its layout child count and calls initUnit. onResume then
 * builds the rows. The arrows move mIndex with wrap-around, store the new item in mBundle and
 * rerun initUnit and initDetailList. The static totalImages is shared with the ImageFail callback
 * to decide when the failure view appears.
 */
package nl.obbetix.units.list;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.carousel.UACarousel;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.logging.UALogger;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;
import nl.obbetix.units.generic.UAFragImageViewer;

public class UAFragListDetail extends Unit {


    private final static String TAG = UAFragListDetail.class.getName();

    /**
     * Role values compared with UAListItemDetail.getRole() to choose the action button's text and
     * click action, and whether a row is styled as a tappable link.
     */
    private static final String DETAIL_ROLE_EMAIL = "email";
    private static final String DETAIL_ROLE_PHONE = "phone";
    private static final String DETAIL_ROLE_ADDRESS = "address";

    /**
     * Filled by ButterKnife.inject in onCreateView; initDetailList also reassigns it by looking up
     * the same id.
     */
    @InjectView(R.id.lud_container)
    LinearLayout detailsContainer;

    private UAListItem mItem;

    /**
     * Null until the first arrow press; after that it holds the item chosen by goToElement and
     * takes precedence over the fragment arguments in initUnit.
     */
    private Bundle mBundle;
    private int mIndex;
    private UAModelList lModel;

    private LinkedList<UAListItem> items;
    /**
     * Cached from items.size() in initUnit; it sets the arrow visibility and the bounds for
     * wrap-around in goToElement.
     */
    private int itemCount;

    /**
     * Static, so every instance of this class shares it; set to the image count in
     * initImageCarrousel and counted down by ImageFail.onError.
     */
    private static int totalImages;
    /**
     * Number of children lud_container has straight from the layout; initDetailList removes only
     * views past this count, so the layout's own children survive a rebuild.
     */
    private int detailsChildCount;

    private UAListContent listContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // get the correct unit model
            this.lModel = (UAModelList) getUnitModel();
        } catch (ClassCastException e) { // if activity gets reconstructed, the unit model is not in the variable
            this.lModel = (UAModelList) getUnitModelManager().getUnitModelByType("list");
        }

        // Read once here; arrow navigation indexes into this same list, and mIndex is a position
        // in it.
        this.items = lModel.getListItems();
        this.listContent = lModel.getListContent();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.list_unit_detail, container, false);
        setNavigationParams();
        // Must follow the inflate above, because the injector looks the container up inside
        // rootView.
        ButterKnife.inject(this, rootView);

        this.rootView.setBackgroundColor(Color.WHITE);

        // Read before initUnit or onResume add rows, so the count reflects only the layout's own
        // children.
        this.detailsChildCount = detailsContainer.getChildCount();

        initUnit();

        return this.rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Item id 1 is the value onOptionsItemSelected checks; the icon is set from an icon-font
        // string resource.
        menu.add(Menu.NONE, 1, Menu.NONE, getUALanguage().getString(UALanguage.UALang.list_button_map_title)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final MenuItem location_button = menu.getItem(0);
        location_button.setIcon(getActionButtonDrawable(getString(R.string.ft_folded_map)));

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;
        int id = item.getItemId();
        // Id 1 is the map item added in onCreateOptionsMenu; any other id is passed to super, and
        // its result is returned.
        if (id == 1) {
            this.navigateToMap();

        }else{
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Initialize the unit
     */
    @Override
    protected void initUnit() {

        ((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                // Back presses in the hosting Template go to this unit's backPressed; initUnit
                // reinstalls this listener on every arrow press.
                backPressed();
            }
        });

        // The arguments are used only while mBundle is null, which is the first display before any
        // arrow press.
        Bundle bundle = getArguments();

        if(mBundle != null){

            mIndex = mBundle.getInt("list-position");
            mItem = mBundle.getParcelable("list-unit");

        }else{

            mIndex = bundle.getInt("list-position");
            mItem = bundle.getParcelable("list-unit");
        }

        // With no item the screen leaves via backPressed and skips all setup; onResume's null
        // check then adds no rows.
        if ( mItem == null ) {
            this.backPressed();
            return;
        }

        // Recomputed on each call because initUnit reruns for every arrow press.
        this.itemCount = this.items.size();

        this.setUnitTitle(mItem.getTitle());

        // only offer the map when the item has a location
        if ((mItem.getLongitude() != 0.0) && (mItem.getLatitude() != 0.0) ){
            // Either coordinate at exactly 0.0 hides the button, e.g. latitude 52.1 with longitude
            // 0.0; the false branch also removes the menu when stepping away from an item that had
            // a location.
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }

        // show the navigation header
        // sets the title, subtitle and both arrows
        initNavigationHeader();
        // The image area is set up here, while the detail rows come later from onResume or
        // goToElement.
        initImageCarrousel();

    }

    /**
     * Runs again on every arrow press; each run gives the same arrows new touch and click
     * listeners, and these replace the earlier ones.
     */
    private void initNavigationHeader(){


        if (mItem.getTitle() != null) {
            // sets the title for this item
            UATextView title = (UATextView) this.rootView.findViewById(R.id.lud_title);
            title.setTextColor(getColorSchemeModel().getHeaderBGColour());
            title.setText(mItem.getTitle());
        }

        if (mItem.getSubtitle() != null) {
            // checks if this item contains a subtitle
            // if so; show it
            UATextView subtitle = (UATextView) this.rootView.findViewById(R.id.lud_subtitle);
            subtitle.setTextColor(getResources().getColor(R.color.text_secondary));
            // The literal text "null" counts as no subtitle and hides the view, the same as an
            // empty value would not.
            if (mItem.getSubtitle() != null && !mItem.getSubtitle().equals("null")) {
                subtitle.setText(mItem.getSubtitle());
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        }

        // enable left upper arrow button

        Fontastic leftArrow = (Fontastic) this.rootView.findViewById(R.id.lud_prev_arrow);
        leftArrow.setOnTouchListener(new OnArrowButtonTouchListener(leftArrow));
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping back from index 0 wraps to the last item in goToElement.
                goToElement(-1);
            }
        });

        // enable right upper arrow button

        Fontastic rightArrow = (Fontastic) this.rootView.findViewById(R.id.lud_next_arrow);
        rightArrow.setOnTouchListener(new OnArrowButtonTouchListener(rightArrow));
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToElement(+1);
            }
        });

        // if there is only 1 item; hide the arrows
        // non-clickable
        if (itemCount == 1) {
            // INVISIBLE rather than GONE keeps the arrows' space, so the header layout does not
            // shift.
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
            leftArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks one of three displays: the carousel for two or more images, one Picasso-loaded image
     * for exactly one, and the error drawable when the list is null or empty.
     */
    private void initImageCarrousel() {
        ArrayList<UAImagePair> images = this.mItem.getImageList();
        final ArrayList<UAImagePair> pairItems = new ArrayList<UAImagePair>();

        UACarousel carousel = (UACarousel) this.rootView.findViewById(R.id.lud_carousel);
        final RoundedImageView image = (RoundedImageView) this.rootView.findViewById(R.id.lud_image);

        // The carousel posts messages whose obj is a Bundle; a non-null Bundle opens the image
        // viewer with it, and returning false leaves the message unmarked as handled.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                Bundle bundle = (Bundle) message.obj;

                if (bundle != null)
                {
                    navigateTo(new UAFragImageViewer(), bundle, true, true);
                }

                return false;
            }
        });

        carousel.setHandler(handler);

        if(images != null){
            UALogger.log(TAG,"images size: " + images.size());
        }else{
            UALogger.log(TAG,"images is null");
        }

        // Clears any tap-to-viewer listener that ImageFail.onSuccess set for a previous item, and
        // hides the failure view until a new load fails.
        image.setOnClickListener(null);
        this.rootView.findViewById(R.id.lud_thumb_fail).setVisibility(View.GONE);
        if(images != null && images.size() > 0)
        {

            // Set only when images exist; ImageFail counts down from this value.
            UAFragListDetail.totalImages = images.size();

            if ( UAFragListDetail.totalImages > 1 ) {

                if ( image != null ) {
                    image.setVisibility( View.GONE );
                }

                carousel = (UACarousel)this.rootView.findViewById( R.id.lud_carousel );
                carousel.setVisibility( View.VISIBLE );
                // The carousel receives the item's titled image list, not the plain list read
                // above.
                carousel.addImages( mItem.getImageListWithTitle() );
            }
            else if (UAFragListDetail.totalImages == 1)
            {
                // The single pair built from the item title and the first image's getSource() is
                // what the viewer gets on tap, while the smaller getThumb() is what loads below.
                pairItems.add(new UAImagePair(mItem.getTitle(), null, images.get(0).getSource()));

                if ( carousel != null ) {
                    carousel.setVisibility( View.GONE );
                }

                image.setVisibility( View.VISIBLE );
                // Loads the thumbnail into a square resized to list_detail_image; on error
                // ImageFail takes totalImages from 1 to 0 and shows lud_thumb_fail, and on success
                // it enables the tap that opens the viewer.
                Picasso.with( getActivity() ).load( images.get( 0 ).getThumb() ).error( R.drawable.image_error ).resize( (int) getResources().getDimension(R.dimen.list_detail_image), (int) getResources().getDimension(R.dimen.list_detail_image) ).into( image, new ImageFail(image, pairItems));

                if(this.listContent.isRounded()){
                    // isRounded on the list content selects a very large corner radius for the
                    // single image.
                    image.setCornerRadius(1000);
                }
            }

        }else{
            carousel.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            // No callback here, so the image gets no tap action and totalImages is left unchanged.
            Picasso.with( getActivity() ).load( R.drawable.image_error ).resize( (int) getResources().getDimension(R.dimen.list_detail_image), (int) getResources().getDimension(R.dimen.list_detail_image) ).into( image );
        }
    }

    /**
     * Builds one row per visible detail; called from onResume and after each arrow press, so it
     * must rebuild rows cleanly each time.
     */
    private void initDetailList() {

        // in case of a unit update
        // cleaning up the list, but remembering the header

        this.detailsContainer = (LinearLayout) this.rootView.findViewById(R.id.lud_container);
        // Example: the layout has 2 children and a previous build left 5, so 3 views are removed
        // starting at index 2.
        if (this.detailsContainer.getChildCount() > this.detailsChildCount) {
            this.detailsContainer.removeViews(this.detailsChildCount, this.detailsContainer.getChildCount() - this.detailsChildCount);
        }

        // Hidden first, so the action button shows only when the current item has a visible action
        // detail.
        this.rootView.findViewById(R.id.lud_action_wrapper).setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ArrayList<UAListItemDetail> details = this.mItem.getDetailList();
        for (final UAListItemDetail currDetail : details) {
            if (currDetail.isVisible()) {

                if (currDetail.isAction()) {
                    // in case of an action button below the image
                    // make it visible and add a text
                    // then make the onClick event
                    this.rootView.findViewById(R.id.lud_action_wrapper).setVisibility(View.VISIBLE);
                    // Every action detail reuses this one button and overwrites its listener and
                    // text, so the last action detail in the list is the one that shows.
                    UAButton actionButton = (UAButton) this.rootView.findViewById(R.id.lud_action_button);

                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Roles other than the three constants give the button no effect when
                            // tapped.
                            if (currDetail.getRole().equals(DETAIL_ROLE_EMAIL)) {
                                actionEmail(currDetail.getValue());
                            }
                            if (currDetail.getRole().equals(DETAIL_ROLE_PHONE)) {
                                actionCall(currDetail.getValue());
                            }
                            if (currDetail.getRole().equals(DETAIL_ROLE_ADDRESS)) {
                                actionMap(currDetail.getValue());
                            }

                        }
                    });


                    if (currDetail.getRole().equals(DETAIL_ROLE_EMAIL)) {
                        actionButton.setText(getLanguageString(UALanguage.UALang.list_actionbutton_email));
                    }
                    if (currDetail.getRole().equals(DETAIL_ROLE_PHONE)) {
                        actionButton.setText(getLanguageString(UALanguage.UALang.list_actionbutton_call));
                    }
                    if (currDetail.getRole().equals(DETAIL_ROLE_ADDRESS)) {
                        actionButton.setText(getLanguageString(UALanguage.UALang.list_actionbutton_address));
                    }
                }

                // Inflated without a parent and added to detailsContainer at the end of the loop.
                View detailItemContainer = inflater.inflate(R.layout.list_unit_detail_item, null);

                UATextView labelText = (UATextView) detailItemContainer.findViewById(R.id.lud_item_label);
                labelText.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);

                // With an empty value the whole label wrapper is hidden, and the check below also
                // leaves the value text unset.
                if (currDetail.getValue().isEmpty()) {
                    // remove the label when no content is there
                    RelativeLayout container = (RelativeLayout) detailItemContainer.findViewById(R.id.lud_item_wrapper);
                    container.setVisibility(View.GONE);
                } else {
                    labelText.setText(currDetail.getLabel());
                }

                UATextView valueText = (UATextView) detailItemContainer.findViewById(R.id.lud_item_value);

                if(!currDetail.getValue().equals("")) {
                    valueText.setText(currDetail.getValue());
                }

                // Email, phone and address rows get an underlined value in the link colour and a
                // ripple-wrapped tap; rippleDelayClick holds the click until the 250 ms ripple has
                // played.
                if (currDetail.getRole().equals(DETAIL_ROLE_EMAIL))
                {

                    SpannableString content = new SpannableString(currDetail.getValue());
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    valueText.setText(content);
                    valueText.setTextColor(getResources().getColor(R.color.linkify_color));

                    RelativeLayout itemRipple = (RelativeLayout) detailItemContainer.findViewById(R.id.lud_item_ripple);
                    MaterialRippleLayout.on(itemRipple).rippleDelayClick(true).rippleAlpha(0.3f).rippleDuration(250).rippleColor(getResources().getColor(R.color.black)).create().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionEmail(currDetail.getValue());
                        }
                    });
                }

                if (currDetail.getRole().equals(DETAIL_ROLE_PHONE))
                {

                    SpannableString content = new SpannableString(currDetail.getValue());
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    valueText.setText(content);
                    valueText.setTextColor(getResources().getColor(R.color.linkify_color));

                    RelativeLayout itemRipple = (RelativeLayout) detailItemContainer.findViewById(R.id.lud_item_ripple);
                    MaterialRippleLayout.on(itemRipple).rippleDelayClick(true).rippleAlpha(0.3f).rippleDuration(250).rippleColor(getResources().getColor(R.color.black)).create().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionCall(currDetail.getValue());
                        }
                    });
                }

                if (currDetail.getRole().equals(DETAIL_ROLE_ADDRESS))
                {

                    SpannableString content = new SpannableString(currDetail.getValue());
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    valueText.setText(content);
                    valueText.setTextColor(getResources().getColor(R.color.linkify_color));

                    RelativeLayout itemRipple = (RelativeLayout) detailItemContainer.findViewById(R.id.lud_item_ripple);
                    MaterialRippleLayout.on(itemRipple).rippleDelayClick(true).rippleAlpha(0.3f).rippleDuration(250).rippleColor(getResources().getColor(R.color.black)).create().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionMap(currDetail.getValue());
                        }
                    });
                }

                // Added even when its wrapper was hidden for an empty value.
                this.detailsContainer.addView(detailItemContainer);
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; the
     * number is appended to "tel:" unencoded.
     */
    private void actionCall(String number){
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        startActivity(callIntent);
    }

    /**
     * Uri.fromParts encodes the address into a mailto URI, and the chooser lets the user pick a
     * mail app under the title "Email".
     */
    private void actionEmail(String email){
        Intent actionEmail =  new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",email, null));
        startActivity(Intent.createChooser(actionEmail, "Email"));
    }

    private void actionMap(String address){
        // encode the address so characters like '#' or '&' stay part of the query
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        startActivity(intent);
    }

    /**
     * The detail rows are rebuilt on every resume. The cleanup in initDetailList keeps this from
     * duplicating them. Without an item the screen is on its way back and shows none.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ( mItem != null ) {
            this.initDetailList();
        }
    }

    /**
     * Example with itemCount 4: index 3 plus 1 gives 4 and wraps to 0, and index 0 minus 1 gives
     * -1 and wraps to 3.
     */
    private void goToElement(int step) {
        mIndex += step;

        // wrap around at both ends of the list
        if(mIndex == -1){
            mIndex = itemCount -1;
        }else if(mIndex >= itemCount){
            mIndex = 0;
        }

        // Uses the keys initUnit reads, "list-unit" and "list-position"; "list-key" is not read in
        // this class.
        mBundle = new Bundle();
        mBundle.putParcelable("list-unit",this.items.get(mIndex));
        mBundle.putString("list-key", this.items.get(mIndex).getTitle());
        mBundle.putInt("list-position", mIndex);

        // initUnit re-reads the item from mBundle and resets the header and image, then
        // initDetailList replaces the rows; onResume is not involved here.
        initUnit();
        initDetailList();

    }

    /**
     * Passes the single current item under "listItems", the model name as the title, and a return
     * flag for the map screen.
     */
    private void navigateToMap() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("UAFragListMap:REQUEST_RETURN", true);
        bundle.putParcelable("listItems", this.mItem);
        bundle.putString("listTitle", this.lModel.getName());

        this.navigateTo(new UAFragListMap(), bundle, true, true);
    }

    /**
     * Picasso callback for the single-image case; it holds the target view and the pair list
     * passed to the image viewer.
     */
    private class ImageFail implements Callback {

        private View view;
        private ArrayList<UAImagePair> imagePairs;

        @Override
        public void onError() {
            // Decrements the shared static count; with one image it goes from 1 to 0 and shows the
            // failure view, on top of the error drawable Picasso sets.
            totalImages--;

            if (totalImages == 0) {
                UAFragListDetail.this.rootView.findViewById( R.id.lud_thumb_fail ).setVisibility(View.VISIBLE );
            }
        }

        @Override
        public void onSuccess() {

            // Only a successful load makes the image tappable; the tap opens the viewer on the one
            // pair at index 0.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("image_item_list", imagePairs);
                    bundle.putInt("index", 0);

                    navigateTo(new UAFragImageViewer(), bundle, true, true);
                }
            });
        }

        private ImageFail(View view, ArrayList<UAImagePair> imagePairs) {
            this.view = view;
            this.imagePairs = imagePairs;
        }
    }

    /**
     * Darkens an arrow glyph while it is pressed and restores the header colour afterwards.
     */
    private class OnArrowButtonTouchListener implements View.OnTouchListener {

        private Fontastic text;

        private int fgDefaultColor;
        private int fgPressedColor;

        public OnArrowButtonTouchListener(Fontastic text) {

            this.text = text;

            // The default colour is the header background colour, the same colour the title text
            // uses.
            this.fgDefaultColor = getColorSchemeModel().getHeaderBGColour();
            this.fgPressedColor = getResources().getColor(R.color.dark_grey);

            text.setTextColor(this.fgDefaultColor);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN sets the pressed colour and MOVE keeps it; UP, CANCEL and any other action
            // restore the default. Returning false lets the click listener still fire.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.text.setTextColor(this.fgPressedColor);
            } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                this.text.setTextColor(this.fgDefaultColor);
            }
            return false;
        }
    }

}
