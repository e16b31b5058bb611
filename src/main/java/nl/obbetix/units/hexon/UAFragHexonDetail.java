/*
 * Shows one car from a list handed over in the arguments, with a title header, previous/next
 * arrows, an image carousel or single image, and a label/value detail list, plus an email action
 * that opens the contact form for the shown car. initUnit rebuilds every part of the screen from
 * the current index, so it runs both on creation and each time an arrow is tapped. navigateToCar
 * moves the index with wrap-around and records it in mBundle. initUnit prefers mBundle over the
 * "index" argument until a back press clears it.
 */
package nl.obbetix.units.hexon;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.carousel.UACarousel;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;
import nl.obbetix.units.generic.UAFragImageViewer;

public class UAFragHexonDetail extends Unit {

	public static final String HEXON_UNIT_KEY = "hexon-key";
	public static final String HEXON_UNIT = "hexon-unit";
	public static final String HEXON_UNIT_POS = "hexon-position";

	/**
	 * Holds the position chosen with the arrows; while non-null, initUnit reads the index from
	 * here instead of from the arguments.
	 */
	private Bundle mBundle;

	private static int totalImages;
	private Fontastic leftArrow;
	private Fontastic rightArrow;
	private UAModelHexon hexonModel;

	private UATextView descriptionText;
	private ModelHexonCar selectedCar;
	private ArrayList<ModelHexonCar> cars;
	private LinearLayout detailsContainer;

	private int customColor;
	private int index;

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

		rootView = inflater.inflate(R.layout.hexon_detail_view, container, false);
		setNavigationParams();
		((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
			@Override
			public void doBack() {
				// Clearing mBundle on back means a later initUnit starts again from the index in
				// the arguments.
				mBundle = null;
				backPressed();
			}
		});
		rootView.setBackgroundColor(Color.WHITE);
		customColor = getColorSchemeModel().getHeaderBGColour();
		initUnit();
		return rootView;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, getUALanguage().getString(UALanguage.UALang.catalog_hexon_toast_email))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The single added item is the first in the menu, so index 0 is the one that gets the
		// email icon.
		menu.getItem(0).setIcon(getActionButtonDrawable(getString(R.string.ft_email)));

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		// The email item carries the currently shown car under "car", the key UAFragHexonEmail
		// reads from its arguments.
		if (id == Menu.FIRST) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("car", selectedCar);

			navigateTo(new UAFragHexonEmail(), bundle, true, true);

		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void initUnit() {
		Bundle bundle = getArguments();
		setUnitTitle(hexonModel.getName());

		// After arrow navigation, index has already been set and this read keeps it; otherwise the
		// list screen's "index" argument picks the car.
		if (mBundle != null) {
			index = mBundle.getInt(HEXON_UNIT_POS);
		} else {
			index = bundle.getInt("index");
		}
		// The car list always comes from the arguments; only the position changes between calls.
		cars = bundle.getParcelableArrayList("cars");
		selectedCar = cars.get(index);
		if (selectedCar.getTitle() != null) {
			setUnitTitle(selectedCar.getTitle());
		}

		makeNavigationHeader();
		initImageCarrousel();
		makeDetailList();
		setHasOptionsMenu(true);
	}

	private void makeNavigationHeader() {

		if (selectedCar.getTitle() != null) {
			descriptionText = (UATextView) rootView.findViewById(R.id.hexon_detail_description);
			descriptionText.setTextColor(getColorSchemeModel().getHeaderBGColour());
			descriptionText.setText(selectedCar.getTitle());
		} else {
			((UATextView) rootView.findViewById(R.id.hexon_detail_description)).setText(null);
		}

		leftArrow = (Fontastic) rootView.findViewById(R.id.hexon_detail_prev_arrow);
		leftArrow.setOnTouchListener(new OnArrowButtonTouchListener(leftArrow));
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToCar(-1);
			}
		});
		rightArrow = (Fontastic) rootView.findViewById(R.id.hexon_detail_next_arrow);
		rightArrow.setOnTouchListener(new OnArrowButtonTouchListener(rightArrow));
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToCar(1);
			}
		});

		/** Display navigation arrows only when applicable */
		if (cars.size() == 1) {
			leftArrow.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
		} else {
			rightArrow.setVisibility(View.VISIBLE);
			leftArrow.setVisibility(View.VISIBLE);
		}
	}

	private void navigateToCar(int step) {
		// Wraps at both ends: with 3 cars, index 0 and step -1 gives -1, which becomes 2; index 2
		// and step 1 gives 3, which becomes 0.
		index += step;
		// The only steps passed are -1 and 1, so -1 is the only value below zero this check has to
		// catch.
		if (index == -1) {
			index = cars.size() - 1;
		} else if (index >= cars.size()) {
			index = 0;
		}

		// A fresh bundle is made on each step; initUnit uses only HEXON_UNIT_POS from it.
		mBundle = new Bundle();
		mBundle.putParcelable(HEXON_UNIT, cars.get(index));
		mBundle.putString(HEXON_UNIT_KEY, cars.get(index).getTitle());
		mBundle.putInt(HEXON_UNIT_POS, index);

		// Update screen after click.
		initUnit();
	}

	private void makeDetailList() {
		UATextView detailHeader = (UATextView) rootView.findViewById(R.id.hexon_details_header);
		detailHeader.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
		detailHeader.setText(getLanguageString(UALanguage.UALang.catalog_hexon_details_title));

		detailsContainer = (LinearLayout)rootView.findViewById(R.id.hexon_car_details_container);
		// initUnit runs again on each arrow tap, so old rows are removed first; without this the
		// details of every visited car would pile up.
		detailsContainer.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View detailItemContainer;
		Map<String, String> carDetails = selectedCar.getDetailMap();
		Set<String> labels = carDetails.keySet();
		String label, value;
		UATextView labelText, valueText;
		// One inflated row per map entry, in the order the map's key set yields; an empty map
		// leaves the container empty under the header.
		for(String key : labels){
			detailItemContainer = inflater.inflate(R.layout.hexon_detail_item, null);
			labelText = (UATextView) detailItemContainer.findViewById(R.id.hexon_detail_label);
			label = key;
			labelText.setText(label);
			labelText.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);

			valueText = (UATextView) detailItemContainer.findViewById(R.id.hexon_detail_value);
			value = carDetails.get(key);
			// Underscores in values are shown as spaces, so "diesel_hybrid" becomes "diesel
			// hybrid".
			value = value.replace("_", " ");
			valueText.setText(value);

			detailsContainer.addView(detailItemContainer);
		}
	}

	/**
	 * Init the image carrousel
	 */
	private void initImageCarrousel() {
		ArrayList<UAImagePair> images = selectedCar.getImageList();
		ArrayList<UAImagePair> pairItems = new ArrayList<UAImagePair>();
		UACarousel carousel = (UACarousel) rootView.findViewById(R.id.hexon_detail_carousel);
		RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.hexon_detail_image);

		// Messages from the carousel carry a Bundle in obj; a non-null one opens the full-screen
		// image viewer with it.
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle bundle = (Bundle) msg.obj;
				if (bundle != null) {
					navigateTo(new UAFragImageViewer(), bundle, true, true);
				}
				return false;
			}
		});
		carousel.setHandler(handler);

		totalImages = images.size();

		// With two or more images the carousel replaces the single image view; with exactly one
		// the carousel is hidden and the image is loaded directly; with none, neither view's
		// visibility is changed.
		if (totalImages > 1) {
			if (image != null) {
				image.setVisibility(View.GONE);
			}

			carousel = (UACarousel) rootView.findViewById(R.id.hexon_detail_carousel);
			carousel.setVisibility(View.VISIBLE);

			carousel.addImages(selectedCar.getImageListWithTitle());

		} else if (totalImages == 1) {

			pairItems.add(new UAImagePair(selectedCar.getTitle(), null, images.get(0).getSource()));

			if (carousel != null) {
				carousel.setVisibility(View.GONE);
			}

			image.setVisibility(View.VISIBLE);
			// Picasso scales the image to 400 by 400 pixels, showing a placeholder while loading
			// and an error drawable if loading fails.
			Picasso.with(getActivity()).load(images.get(0).getSource()).error(R.drawable.image_error).resize(400, 400).placeholder(R.drawable.image_placeholder).into(image);
		}
	}

	/**
	 * To change left and right arrow color when pressed and released.
	 * 
	 */
	private class OnArrowButtonTouchListener implements View.OnTouchListener {

		private Fontastic text;
		/**
		 * The default colour is the header colour from the colour scheme, and the pressed colour
		 * is dark grey.
		 */
		private int fgDefaultColor;
		private int fgPressedColor;

		public OnArrowButtonTouchListener(Fontastic text) {
			this.text = text;
			fgDefaultColor = getColorSchemeModel().getHeaderBGColour();
			fgPressedColor = getResources().getColor(R.color.dark_grey);
			// Paints the arrow in the default colour as soon as the listener is attached.
			text.setTextColor(fgDefaultColor);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				text.setTextColor(fgPressedColor);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				text.setTextColor(fgDefaultColor);
			}
			// Returning false leaves the event unconsumed, so the click listener still receives
			// the tap and navigates.
			return false;
		}

	}
}
