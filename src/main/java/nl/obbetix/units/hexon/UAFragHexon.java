/*
 * Shows a search form with one spinner per filter and, on submit, posts the selected filter keys
 * to the car data URL. It then opens a list fragment with the cars in the response. The filters
 * and both URLs come from the fragment arguments when a filter list was passed, and otherwise from
 * the unit model. Each spinner stores its position in its filter, and goNext reads every filter's
 * selected value to build the request body. With no filters, the form is hidden and a coming-soon
 * view is shown.
 */
package nl.obbetix.units.hexon;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UASpinnerSelector;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAFragHexon extends Unit {
	public static final String UNIT_TYPE = "hexon";

	private final static String TAG = UAFragHexon.class.getName();

	private UAModelHexon hexonModel;
	private ArrayList<ModelFilter> filters;
	private ArrayList<UASpinnerSelector> spinnerSelectors;
	private String filtersUrl;
	private String carDataUrl;

	protected final static String FILTER_LIST_TAG = "filter_list";
	protected final static String FILTER_URL_TAG = "filter_url";
	protected final static String CAR_DATA_URL_TAG = "car_data";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// When the unit model is not a UAModelHexon, the error is logged and the model
			// registered under UNIT_TYPE is used instead.
			this.hexonModel = (UAModelHexon) getUnitModel();
		} catch (ClassCastException e) {
			UALogger.logException(TAG, e);
			this.hexonModel = (UAModelHexon) getUnitModelManager()
					.getUnitModelByType(UAFragHexon.UNIT_TYPE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.hexon_filter_view, container,
				false);
		setNavigationParams();

		rootView.setBackgroundColor(Color.WHITE);

		Bundle b = getArguments();

		// With no arguments bundle, the filters and URLs stay null, so initUnit builds no spinners
		// and shows the coming-soon view.
		if (null != b) {
			// A filter list in the arguments comes from updateFilters. It passes the re-parsed
			// filters together with both URLs to a new instance.
			if (b.containsKey(FILTER_LIST_TAG)) {
				filters = b.getParcelableArrayList(FILTER_LIST_TAG);
				filtersUrl = b.getString(FILTER_URL_TAG);
				carDataUrl = b.getString(CAR_DATA_URL_TAG);
			} else {
				UAModelHexon model = hexonModel;
				filters = model.getFilters();
				filtersUrl = model.getFilterUrl();
				carDataUrl = model.getCarDataUrl();
			}
		}

		// initUnit relies on rootView and filters having been set above.
		initUnit();
		((Template) getActivity()).getUaNavigation().hideUnitLoader();

		return rootView;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void initUnit() {
		((Template) getActivity())
				.setOnBackPressedListener(new OnBackPressedListener() {
					@Override
					public void doBack() {
						backPressed();
					}
				});

		LinearLayout filterContainer = (LinearLayout) rootView
				.findViewById(R.id.hexon_filter_container);

		spinnerSelectors = new ArrayList<UASpinnerSelector>();

		if (null != filters) {
			for (int i = 0; i < filters.size(); i++) {
				final ModelFilter filter = filters.get(i);
				// Inflating with a null parent means the root's layout attributes are not applied.
				// The selector is then added to the container by hand.
				UASpinnerSelector selector = (UASpinnerSelector) LayoutInflater
						.from(getActivity()).inflate(R.layout.hexon_spinner,
								null);
				spinnerSelectors.add(selector);
				filterContainer.addView(selector);

				// Spinner item i matches filter value i, which is why the selected position can be
				// stored directly with setSelectedValue.
				for (ModelFilter.FilterValue filterValue : filter.getFilterValues()) {
					selector.addFields(filterValue.getValueLabel());
				}

				selector.onItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Position 0 selects the first (any) value again.
						filter.setSelectedValue(arg2);
						// For a non-zero position, the map gathers every filter whose current
						// selected key is non-empty, which is the same set goNext sends.
						if (arg2 != 0) {
							HashMap<String, String> filterMap = new HashMap<String, String>();

							if (null != filters) {
								for (ModelFilter filt : filters) {
									ModelFilter.FilterValue value = filt.getSelectedValue();
									if (null != value.getValueKey()
											&& value.getValueKey().length() > 0) {
										filterMap.put(filt.getFilterKey(),
												value.getValueKey());
									}
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
		}

		UAButton submitButt = (UAButton) rootView
				.findViewById(R.id.hexon_filter_submit);
		submitButt.setText(getLanguageString(UALanguage.UALang.catalog_hexon_button_search));
		submitButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNext();
			}
		});

		// An empty selector list means filters was null or empty.
		if (spinnerSelectors.size() == 0) {
			filterContainer.setVisibility(View.GONE);
			submitButt.setVisibility(View.GONE);
			rootView.findViewById(R.id.hexon_coming_soon).setVisibility(
					View.VISIBLE);
		}
	}

	@SuppressWarnings("unused")
	private void updateFilters(Map<String, String> selectedValues) {
		final Handler filterHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Only a message with arg1 equal to 1 is acted on, and any other message leaves
				// the screen unchanged.
				if (msg.arg1 == 1) {
					JSONObject obj = (JSONObject) msg.obj;
					filters = UAModelHexon.parseFilters(obj);
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList(FILTER_LIST_TAG, filters);
					bundle.putString(FILTER_URL_TAG, filtersUrl);
					bundle.putString(CAR_DATA_URL_TAG, carDataUrl);
					navigateTo(new UAFragHexon(), bundle, true, true);
				}
				return false;
			}
		});

		JSONObject selectedFilters = new JSONObject();

		Set<String> keys = selectedValues.keySet();

		for (String key : keys) {
			try {
				selectedFilters.put(key, selectedValues.get(key));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		ApiRequest.makeRequestForResponse(false, filtersUrl, getActivity(),
				selectedFilters, "basic", filterHandler);
	}

	private void goNext() {
		final Handler carDataHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					JSONObject obj = (JSONObject) msg.obj;
					// The filters are re-parsed from the car response too, so the field reflects
					// what the server returned.
					filters = UAModelHexon.parseFilters(obj);

					// The response holds either an array of cars or a single car object
					ArrayList<ModelHexonCar> cars = new ArrayList<ModelHexonCar>();
					try {
						// When the value is a single object, this call throws and is logged. The
						// object read below then handles it, and for an array that read throws
						// instead. If both fail, an empty list is still passed to the list
						// fragment.
						JSONArray carItems = obj.getJSONArray("voertuig");
						for (int i = 0; i < carItems.length(); i++) {
							// Passing the activity also resets the shared context of
							// ModelHexonCar.
							cars.add(new ModelHexonCar(carItems.getJSONObject(i),
									getActivity()));
						}
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}

					try {
						JSONObject carItem = obj.getJSONObject("voertuig");
						cars.add(new ModelHexonCar(carItem, getActivity()));
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}

					Bundle bundle = new Bundle();
					// Each car is parcelled as its JSON string and rebuilt through CREATOR in the
					// list fragment.
					bundle.putParcelableArrayList("cars", cars);
					navigateTo(new UAFragHexonList(), bundle, true, true);
				}
				return false;
			}
		});

		JSONObject obj = new JSONObject();

		// Only filters whose selected value has a non-empty key go into the request body, keyed by
		// the filter's key.
		if (null != filters) {
			for (ModelFilter filter : filters) {
				ModelFilter.FilterValue filterval = filter.getSelectedValue();
				if (null != filterval.getValueKey()
						&& filterval.getValueKey().length() > 0) {
					try {
						obj.put(filter.getFilterKey(), filterval.getValueKey());
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}
				}
			}
		}
		ApiRequest.makeRequestForResponse(true, carDataUrl, getActivity(), obj,
				"basic", carDataHandler);
	}
}
