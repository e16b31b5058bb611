/*
 * Lets the user choose a delivery location for a webshop, geocodes it to an address with a
 * postcode, posts that postcode to the shop's products API, stores the returned shop data and
 * moves on to the catalog elements screen. An address can come from typed text with live
 * suggestions, from a GPS fix, from the user's stored home address, or automatically from the
 * current location when the shop uses geofencing. If the shop model's transaction flag is 1 on
 * entry, the search UI is skipped and the stored data is replayed straight into the elements
 * screen. onCreateView wires the views before the search and button handlers that use them. The
 * last filtered geocode results are shared through uaAddresses, which the suggestion list's click
 * positions index into.
 */
package nl.obbetix.units.webshop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UAEditText;
import nl.obbetix.custom.UATextView;
import nl.obbetix.geocoder.AddressFromPartialStringTask;
import nl.obbetix.geocoder.UAAddress;
import nl.obbetix.geocoder.UAGeocodeLocator;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for picking a webshop delivery address. webshopModel, shopModel and shoppingCart are
 * obtained per shop uid, so their state is shared with the other webshop screens for the same
 * shop.
 */
public class UAFragWebshop extends Unit {
	
	private static final String TAG = UAFragWebshop.class.getName();
	public static final String UNIT_TYPE = "webshop";
	/**
	 * Keys used to read the response as data then shop: requestDataAndGoNext takes the shop object
	 * from obj.data.shop.
	 */
	private static String DATA_TAG = "data";
	private static String SHOP_TAG = "shop";
	
	private UAModelWebshop webshopModel;
	private UAModelShopData shopModel;
	private UAModelShoppingCart shoppingCart;
	private UAGeocodeLocator locator;
	private ListView suggestionList;
	private List<UAAddress> coolAddresses = new ArrayList<UAAddress>();
	/**
	 * Filtered results of the latest geocode. It is replaced by a new list on each result, and the
	 * item click handler reads it at position minus one.
	 */
	private List<UAAddress> uaAddresses = new ArrayList<UAAddress>();
	/**
	 * Adapter for the suggestion list. setAdapter recreates it, and the clear() calls elsewhere
	 * act on whichever instance it currently holds.
	 */
	private WebshopLocationSearchAdapter suggestions;
	private Fontastic clearIcon;
	private Context context;
	private UAEditText addressTextBox;
	/**
	 * Partial-string geocode task that is still running, kept so the next search can cancel it.
	 */
	private AddressFromPartialStringTask addressSearchTask = null;
	/**
	 * Used to queue delayedAction from the TextWatcher. handleSearch replaces it with a handler
	 * that also receives the geocode results.
	 */
	private Handler locationHandler = new Handler();
	private Runnable delayedAction = null;
	private UATextView noResultText;
	private ProgressWheel locationProgressWheel;
	private RelativeLayout storedAddressLayout;
	private RelativeLayout locationButtonLayout;
	/**
	 * Inflated once in onCreateView and added to the suggestion list as header and footer.
	 * handleSearch shows them only when there are results.
	 */
	private RelativeLayout cardHeaderView;
	private RelativeLayout cardFooterView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.webshop_location_finder, container, false);
        
        // Grab shopping cart
        try {
        	// getUnitModel may hold a different model type. The ClassCastException fallback looks
        	// the webshop model up by UNIT_TYPE instead.
        	webshopModel = (UAModelWebshop) getUnitModel();
        } catch (ClassCastException e) {
        	webshopModel = (UAModelWebshop) getUnitModelManager().getUnitModelByType(UAFragWebshop.UNIT_TYPE);
        }
        
        // Both models are fetched by the webshop uid, so this screen reads and writes the same
        // shop data and cart that the elements and receipt screens use.
        shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());
        shoppingCart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
        
        // prepare navigation
        setNavigationParams();
		// The first menu press hides the keyboard and unregisters this handler. onResume registers
		// a fresh one for that reason.
		Handler menuClickHandler = new Handler(){
			@Override
	    	public void handleMessage(Message msg){
	    		hideSoftKeyboard();
	    		((Template) getActivity()).getUaNavigation().de_registerMenuPressedListener();
	    }};
        ((Template) getActivity()).getUaNavigation().registerMenuPressedListener(menuClickHandler);
        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
			@Override
			public void doBack() {
				((Template) getActivity()).getUaNavigation().de_registerMenuPressedListener();
				backPressed();
			}
		});

        // Header and footer are inflated before the branch below because setAddressTextBox
        // attaches them to the list and handleSearch toggles them.
        cardHeaderView = (RelativeLayout) View.inflate(getActivity(), R.layout.card_layout_header, null);
        cardFooterView = (RelativeLayout) View.inflate(getActivity(), R.layout.card_layout_footer, null);
    
        // transactionFlagSet reads the flag and resets it to 0. A value of 1 skips all view wiring
        // and forwards directly to the elements screen.
        if (transactionFlagSet() == 1){//receipt is showing, this fragment should not be visible, reroute
        	reRoute();
        } else {
        	// This fragment will handle the fetching of the appropriate data
        	context = rootView.getContext();
        	locator = new UAGeocodeLocator(getActivity());
        	
        	setUnitTitle(getUnitModel().getName());
        	checkGeofence();
        	// Must run before handleSuggestions and setGpsSearchButton, because it assigns
        	// addressTextBox, suggestionList, suggestions, noResultText and locationProgressWheel,
        	// which those methods use.
        	setAddressTextBox();
        	handleSuggestions();
        	setGpsSearchButton();
        }
        
        // Hide unit loader
        ((Template) getActivity()).getUaNavigation().hideUnitLoader();
        	
        return rootView;
    }

	@Override
	protected void initUnit() {}
	
	/**
	 * Rebuilds the elements screen from the last stored response instead of making a new request.
	 * It clears the flag, empties the cart, parses shopModel.getData() into top-level elements and
	 * passes them as "elements" in this fragment's arguments.
	 */
	private void reRoute(){
		
		Bundle b = getArguments();
		shopModel.setShopdata(shopModel.getShopdata());//set the old data again
		shopModel.setTransactionFlag(0);

		shoppingCart.removeItems();// else all the items you bought now stay where they are
		// Start data parser
		CatalogDataHandler dataParser = new CatalogDataHandler(shopModel.getData());
		ArrayList<UAModelElement> elements = dataParser.getTopLevelElements();
					
		b.putParcelableArrayList("elements", elements);
			
		navigateTo(new UAFragWebshopElements(), b, true, true);
	}
	
	/**
	 * Reads the transaction flag and resets it at once, so a second call returns 0. A null
	 * shopModel also yields 0.
	 */
	private int transactionFlagSet(){
		int transactionFlag = 0;
		
		if (shopModel != null) {
			transactionFlag =  shopModel.getTransactionFlag();
			shopModel.setTransactionFlag(0);
		}
		
		return transactionFlag;
	}
	
	/**
	 * With geofencing on, the current location is looked up on entry. A non-null address fills the
	 * text box and immediately requests shop data and navigates. A null result leaves the screen
	 * unchanged for manual entry.
	 */
	private void checkGeofence(){
		// If Geofencing is set, launch GPS and fetch user's location.
		if (webshopModel.getGeofence()) {
			// Location was fetched by the locator
			Handler gpsHandler = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					UAAddress result = (UAAddress) msg.obj;
					
					if (result != null) {
						suggestions.clear();
						addressTextBox.setText(result.getFormattedAddress());
						requestDataAndGoNext(result, true);
						
					}
		
					return false;
				}
			});
			
			locator.makeCurrentLocation(gpsHandler);
		}
	}

	/**
	 * Sets up the GPS button and the stored-address button. A GPS fix only fills the text box, and
	 * that setText fires the TextWatcher, so the user still picks from the suggestions. This
	 * differs from the geofence path, which requests data directly.
	 */
	private void setGpsSearchButton(){
		UATextView locationButtonHeader = (UATextView) rootView.findViewById(R.id.webshop_location_button_header);
		Fontastic locationButtonIcon = (Fontastic) rootView.findViewById(R.id.webshop_location_button_icon);
		UATextView locationButtonText = (UATextView) rootView.findViewById(R.id.webshop_location_button_text);
		Fontastic locationButtonArrow = (Fontastic) rootView.findViewById(R.id.webshop_location_button_arrow);
		locationButtonHeader.setText(getLanguageString(UALang.catalog_order_label_mylocation));
		locationButtonIcon.setText(R.string.icon_navigate);		
		locationButtonText.setText(getLanguageString(UALang.catalog_order_button_location));
		locationButtonArrow.setText(getResources().getString(R.string.icon_arrow_right));
		locationButtonLayout = (RelativeLayout) rootView.findViewById(R.id.webshop_location_button_layout);
		locationButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Check if GPS is enabled
			    final LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
			    // Only the GPS provider is checked. When it is off, an alert is shown and no
			    // lookup starts.
			    if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			    	// The button is hidden and the progress wheel shown while locating. A null
			    	// result restores the button so the user can retry.
			    	locationButtonLayout.setVisibility(View.GONE);
					locationProgressWheel.setVisibility(View.VISIBLE);
				
					// Fetch the location with the locator
					Handler gpsHandler = new Handler(new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message msg) {
							UAAddress result = (UAAddress) msg.obj;
							if (result != null) {
								suggestions.clear();
								addressTextBox.setText(result.getFormattedAddress());
								locationProgressWheel.setVisibility(View.GONE);
							} else {
								locationButtonLayout.setVisibility(View.VISIBLE);
								locationProgressWheel.setVisibility(View.GONE);
							}
			
							return false;
						}
					});
					
					locator.makeCurrentLocation(gpsHandler);
			    }
			    else {
			        UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_no_gps_title), getLanguageString(UALang.general_alert_no_gps_text), getLanguageString(UALang.general_alert_no_gps_button), null);
			    }
			}
		});
		
		storedAddressLayout = (RelativeLayout) rootView.findViewById(R.id.webshop_address_button_layout);
		
		// The stored address button is hidden when all four fields are null or empty.
		// initEmptyTextView repeats the same rule.
		if (getUserModel().getStreet() == null && getUserModel().getPostalcode() == null && getUserModel().getCity() == null && getUserModel().getCountry() == null) {
			storedAddressLayout.setVisibility(View.GONE);
		} else if (	TextUtils.isEmpty(getUserModel().getStreet()) && TextUtils.isEmpty(getUserModel().getPostalcode()) && TextUtils.isEmpty(getUserModel().getCity()) && TextUtils.isEmpty(getUserModel().getCountry())) {
			storedAddressLayout.setVisibility(View.GONE);
		} else {
			storedAddressLayout.setVisibility(View.VISIBLE);
			UATextView addressButtonHeader = (UATextView) rootView.findViewById(R.id.webshop_address_button_header);
			Fontastic addressButtonArrow = (Fontastic) rootView.findViewById(R.id.webshop_address_button_arrow);
			UATextView addressButtonText = (UATextView) rootView.findViewById(R.id.webshop_address_button_text);
			addressButtonHeader.setText(getLanguageString(UALang.catalog_order_label_homeaddress));
			addressButtonText.setText(getUserModel().getStreet()+"\n"+getUserModel().getPostalcode()+" "+getUserModel().getCity()+" "+getUserModel().getCountry());
			addressButtonArrow.setText(getResources().getString(R.string.icon_arrow_right));
		}
		
		storedAddressLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored fields are joined with spaces and geocoded as free text, and the
				// first result that survives parseAddressResults is used. If none has a postcode
				// and a formatted address, nothing happens.
				String storedAddress = getUserModel().getStreet()+" "+getUserModel().getPostalcode()+" "+getUserModel().getCity()+" "+getUserModel().getCountry();

				// Geocode the stored address
				Handler locationHandler = new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						
						// The message object is a list of addresses, filtered before use.
						ArrayList<UAAddress> filteredResults = parseAddressResults((List<UAAddress>) msg.obj);
						uaAddresses = new ArrayList<UAAddress>();
						if (filteredResults.size() > 0) {
							suggestions.clear();
							for (UAAddress result : filteredResults) {
								uaAddresses.add(result);
							}
							
		    				requestDataAndGoNext(uaAddresses.get(0), true);
		    			}
		
						return false;
		    		}
				});
				
				new AddressFromPartialStringTask(getActivity(), locationHandler, null).execute(new String[] { storedAddress.toString() });
			}
		});
	}

	/**
	 * Starts a geocode search on each edit of the address box. Each edit replaces the pending
	 * search, so quick typing that has not yet been handled is merged into the newest query.
	 */
	private synchronized void handleSuggestions() {
		// Search addresses as the user types
		addressTextBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
        	public void afterTextChanged(Editable s) {

				// Whitespace-only input counts as empty. For example, "  " trims to length 0 and
				// resets the view instead of searching.
				String searchString = s.toString().trim();

				if (searchString.length() == 0) {
					// Don't try to geocode empty strings.
					if (delayedAction != null) {
						locationHandler.removeCallbacks(delayedAction);
					}
					initEmptyTextView();
					return;
				} else {
					final String partial = s.toString().trim();
					
	    			if (delayedAction != null) {
	    				// Give only the latest task a chance to run.
	    				locationHandler.removeCallbacks(delayedAction);
	    				
	    			}
	    			// post queues the search for the next pass of the message loop rather than
	    			// after a delay. A later edit can only remove a search that has not started
	    			// yet, and handleSearch then cancels any task that is already running.
	    			delayedAction = new Runnable() {
	
	    				@Override
	    				public void run() {
	    					handleSearch(partial);
	    				}
	    			};
	    			
	    			// Allow the next geocode task a chance to cancel this one.
	    			locationHandler.post(delayedAction);
				}
				
			}
		});
	}
	
	/**
	 * Returns the screen to its initial state: no suggestions or no-result text, GPS button
	 * visible, progress wheel hidden, and the stored-address button shown by the same rule used in
	 * setGpsSearchButton. Clearing the text box reaches this method through the TextWatcher.
	 */
	private void initEmptyTextView(){
		noResultText.setVisibility(View.GONE);
		suggestions.clear();
		suggestionList.setAdapter(suggestions);
		suggestionList.setVisibility(View.GONE);
		locationButtonLayout.setVisibility(View.VISIBLE);
		locationProgressWheel.setVisibility(View.GONE);
		if (getUserModel().getStreet() == null && getUserModel().getPostalcode() == null && getUserModel().getCity() == null && getUserModel().getCountry() == null) {
			storedAddressLayout.setVisibility(View.GONE);
		} else if (	TextUtils.isEmpty(getUserModel().getStreet()) && TextUtils.isEmpty(getUserModel().getPostalcode()) && TextUtils.isEmpty(getUserModel().getCity()) && TextUtils.isEmpty(getUserModel().getCountry())) {
			storedAddressLayout.setVisibility(View.GONE);
		} else {
			storedAddressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs a partial-string geocode for s and shows the outcome. An empty list from the geocoder,
	 * or no result left after filtering, shows the no-result text. Otherwise uaAddresses and a new
	 * adapter are filled with the filtered results.
	 */
	private synchronized void handleSearch(String s) {
		
		suggestionList.setVisibility(View.VISIBLE);
		storedAddressLayout.setVisibility(View.GONE);
		locationButtonLayout.setVisibility(View.GONE);
		// Receive the addresses found for the partial string
		locationHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// The result list is assumed non-null here, because isEmpty is called on it
				// without a check.
				List<UAAddress> tempAddresses = (List<UAAddress>) msg.obj;
				uaAddresses = new ArrayList<UAAddress>();
				locationProgressWheel.setVisibility(View.GONE);
				if(!tempAddresses.isEmpty()){
					ArrayList<UAAddress> filteredResults = parseAddressResults(tempAddresses);
					
					if (filteredResults.size() == 0) {
						noResultText.setVisibility(View.VISIBLE);
						suggestionList.setAdapter(null);
						cardHeaderView.setVisibility(View.GONE);
						cardFooterView.setVisibility(View.GONE);
					} else if (filteredResults.size() > 0) {
						suggestionList.setVisibility(View.VISIBLE);
						noResultText.setVisibility(View.GONE);
						suggestions.clear();
						for (UAAddress result : filteredResults) {
							uaAddresses.add(result);
						}
						setAdapter(filteredResults);
						cardHeaderView.setVisibility(View.VISIBLE);
						cardFooterView.setVisibility(View.VISIBLE);
					}
					
				}else{
					suggestions.clear();
					suggestionList.setAdapter(null);
					suggestionList.setVisibility(View.GONE);
					locationButtonLayout.setVisibility(View.GONE);
					cardHeaderView.setVisibility(View.GONE);
					cardFooterView.setVisibility(View.GONE);
					noResultText.setVisibility(View.VISIBLE);
				}
				
				// If the box was cleared while the search ran, the late result is discarded by
				// resetting to the empty state.
				if (addressTextBox.getText().toString().length() == 0) {
					initEmptyTextView();
				}
				
				return false;
			}
		});
		
		// The result views stay hidden until the callback decides which ones to show.
		suggestionList.setVisibility(View.GONE);
		cardHeaderView.setVisibility(View.GONE);
		cardFooterView.setVisibility(View.GONE);
		noResultText.setVisibility(View.GONE);
		// Cancelling the previous task keeps only the newest query running.
		if (addressSearchTask != null) {
			addressSearchTask.cancel(true);
		}
		addressSearchTask = new AddressFromPartialStringTask(getActivity(), locationHandler, null);
		addressSearchTask.execute(new String[] { s.toString() });
	}

	/**
	 * Looks up and configures the no-result text, the address box, the suggestion list with its
	 * header and footer, the progress wheel and the clear icon.
	 */
	private void setAddressTextBox() {
		noResultText = (UATextView) rootView.findViewById(R.id.webshop_location_noresult);
		noResultText.setText(getLanguageString(UALang.catalog_order_search_alert_noresults));
		noResultText.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
		
		addressTextBox = (UAEditText) rootView.findViewById(R.id.catalog_address_box);
		addressTextBox.setHint(getLanguageString(UALang.catalog_order_label_location));
		
		suggestionList = (ListView) rootView.findViewById(R.id.location_suggestion_container);
		suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
				// Positions are shifted by the header view; ignore header and footer taps
				if (position < 1 || position > uaAddresses.size()) {
					return;
				}
				// Worked example with three results: the header is position 0, items 1 to 3 map to
				// uaAddresses 0 to 2, and the footer at position 4 is rejected because 4 is
				// greater than the size of 3.
				addressTextBox.setText(uaAddresses.get(position-1).getFormattedAddress());
				requestDataAndGoNext(uaAddresses.get(position-1), true);
				
				suggestions.clear();
			}
		});
		locationProgressWheel = (ProgressWheel) rootView.findViewById(R.id.webshop_location_progress);
		locationProgressWheel.setBarColor(getColorSchemeModel().getButtDefaultBG());
		// Header and footer are added before the first setAdapter call, because older Android
		// ListView versions reject addHeaderView once an adapter is set.
		suggestionList.addHeaderView(cardHeaderView);
		suggestionList.addFooterView(cardFooterView);
		// The initial adapter wraps the still-empty uaAddresses list.
		setAdapter(uaAddresses);
		
		clearIcon = (Fontastic) rootView.findViewById(R.id.catalog_address_box_clear);
		clearIcon.setTextColor(getResources().getColor(R.color.dark_grey));
		clearIcon.setTextSize(25);
		// Pressing the icon clears the box, which triggers the empty-text reset, and shrinks the
		// icon from 25 to 20 as press feedback. Release restores 25. Returning true consumes the
		// touch.
		clearIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					addressTextBox.setText("");
					clearIcon.setTextSize(20);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					clearIcon.setTextSize(25);
				}
				
				return true;
			}
		});
	}

	/**
	 * A new adapter is created for each result list rather than updating the existing one, and the
	 * field is updated so later clear() calls reach it.
	 */
	private void setAdapter(List<UAAddress> addresses) {
		
		suggestions = new WebshopLocationSearchAdapter(context, R.layout.webshop_location_suggestions_item, addresses);
		suggestionList.setAdapter(suggestions);
	}
	
	/**
	 * Keeps, in order, only addresses that have both a postal code and a formatted address: the
	 * postcode is the API parameter and the formatted address is the displayed text. For example,
	 * 3 results with one missing its postcode return 2.
	 */
	private ArrayList<UAAddress> parseAddressResults(List<UAAddress> addresses) {
		ArrayList<UAAddress> result = new ArrayList<UAAddress>();
		for (UAAddress address : addresses) {
			if (address.getPostalCode() != null) {
				if (address.getFormattedAddress() != null) {
					result.add(address);
				}
			}
		} 
		return result;
	}
	
	/**
	 * The OK button pops the back stack, so a malformed shop response leaves this screen.
	 */
	private void generalAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getLanguageString(UALang.general_alert_title));
		builder.setMessage(getLanguageString(UALang.general_alert_text));
		builder.setPositiveButton(getLanguageString(UALang.general_alert_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getFragmentManager().popBackStack();
				dialog.dismiss();
			}
		});
		
		builder.show();   
	}
	
	/**
	 * Posts the address's postcode to the shop's products endpoint. A null address sends nothing.
	 * On arg1 1, it stores the address in the cart, saves data.shop and the full response in
	 * shopModel, and parses the top-level elements. When goNext is set, it clears out-of-stock
	 * items and navigates. On arg1 0, it shows the localized API error. Every call in this class
	 * passes goNext as true.
	 */
	private void requestDataAndGoNext(final UAAddress address, final boolean goNext) {
		
		// Fetch the categories for this shop
		Handler productDataHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					
					UAModelShoppingCart cart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
					cart.setShippingAddress(address);
					
					JSONObject obj = (JSONObject) msg.obj;
					
					boolean success = true;
					JSONObject data;
					JSONObject shopData;
					try {
						data = obj.getJSONObject(DATA_TAG);
						shopData = data.getJSONObject(SHOP_TAG);
						
						UALogger.log(TAG, "shop data 2: "+ shopData.toString());
						shopModel.setShopdata(shopData);
						// The full response is kept so reRoute can rebuild the elements later
						// without a new request.
						shopModel.setData(obj);
						
					} catch (JSONException e) {
						// A response without data or shop shows the general alert, and no
						// navigation happens.
						success = false;
						UALogger.logException(TAG, e);
						generalAlert();
					}
					
					if (success) {
						// Start data parser
						CatalogDataHandler dataParser = new CatalogDataHandler(obj);
						ArrayList<UAModelElement> elements = dataParser.getTopLevelElements();
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList("elements", elements);
						if (goNext) {
							shoppingCart.clearOutOfStocks();
							navigateTo(new UAFragWebshopElements(), bundle, true, true);
						}
						
						
					}
					
					
				} else if (msg.arg1 == 0) {
					// For failures the message object is an ApiError, and its key selects the
					// localized alert text.
					ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
					UAMessage.showAlert(getActivity(), getLanguageString(UALang.general_alert_title), getLanguageString(error.getKey()), getLanguageString(UALang.general_alert_button_ok), null);
				}
				
				return false;
			}
		});
		
		if (address != null) {
			// Create request parameters
			JSONObject locationObj = new JSONObject();
			
			try {
				// Only the postcode is sent. A JSONException here is just logged, so the request
				// still goes out.
				locationObj.put("postcode", address.getPostalCode());
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			
			// The shop uid is appended directly to the products API path.
			String url = getString(R.string.base_api_url) + getString(R.string.webshop_products_api_url) + webshopModel.getUid();
			UALogger.log(TAG, "shop data 1: "+ url);
			UALogger.log(TAG, "shop data 1 POST: "+ locationObj.toString());
			ApiRequest.makeRequestForResponse(true, url, getActivity(), locationObj, "basic", productDataHandler);
		}
		
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		if (addressTextBox != null) {
			// Clearing the text fires the TextWatcher's empty branch, so returning to this screen
			// shows the initial state instead of old suggestions.
			addressTextBox.setText("");
		}

		Handler menuClickHandler = new Handler(){
			@Override
        	public void handleMessage(Message msg){
        		hideSoftKeyboard();
        		((Template) getActivity()).getUaNavigation().de_registerMenuPressedListener();
        }};
        ((Template) getActivity()).getUaNavigation().registerMenuPressedListener(menuClickHandler);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((Template) getActivity()).getUaNavigation().de_registerMenuPressedListener();
	}

}
