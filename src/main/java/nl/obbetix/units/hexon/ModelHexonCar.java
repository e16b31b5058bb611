/*
 * Wraps one car record received as JSON. The constructor reads the title, then builds a map from
 * JSON keys to localized labels, then a map from those labels to formatted values, and finally
 * parallel lists of image and thumbnail URLs. The getters turn a JSON key into its label and look
 * the label up in the value map. Parcelling writes only the raw JSON string. Reading it back runs
 * the same constructor with the static shared context, so that context must be non-null at that
 * moment for the maps and lists to be rebuilt.
 */
package nl.obbetix.units.hexon;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nl.obbetix.helpers.UACurrency;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelHexonCar implements Parcelable {
	private final static String TAG = ModelHexonCar.class.getName();

	/**
	 * The keys from SHOP_TAG to DOORS_TAG are all entries of the label map. The last four name the
	 * image object, its two URL arrays and the title.
	 */
	private static final String SHOP_TAG = "shop";
	private static final String BRAND_TAG = "merk";
	private static final String MODEL_TAG = "model";
	private static final String TYPE_TAG = "type";
	private static final String KM_TAG = "kilometerstand";
	private static final String FUEL_TAG = "brandstof";
	private static final String VERSNELLING_TAG = "transmissie";
	private static final String BTW_MARGE_TAG = "btw_marge";
	private static final String COLOR_TAG = "kleur";
	private static final String YEAR_TAG = "bouwjaar";
	private static final String DATE_TAG = "datum_deel_1";
	private static final String PRICE_TAG = "prijs";
	private static final String GEWICHT_TAG = "massa";
	private static final String CILINDERS_TAG = "cilinder_aantal";
	private static final String CC_TAG = "cilinder_inhoud";
	private static final String POWER_HP_TAG = "vermogen_motor_pk";
	private static final String POWER_KW_TAG = "vermogen_motor_kw";
	private static final String DOORS_TAG = "aantal_deuren";
	private static final String IMAGES_OBJECT_TAG = "afbeeldingen";
	private static final String IMAGES_CONTENT_TAG = "afbeelding";
	private static final String THUMB_OBJECT_TAG = "thumb";
	private static final String TITLE_TAG = "title";

	public final static String CAR_TAG = "car";

	/**
	 * This is shared by all cars. It holds the application's context from the process start, then
	 * the last non-null context passed to the constructor, and is used for price formatting and to
	 * rebuild a car read from a parcel.
	 */
	private static Context context;

	/**
	 * This replaces the context for every car, including cars created later from a parcel.
	 */
	public static void setContext(Context c) {
		context = c;
	}

	/**
	 * createFromParcel returns null when the parcelled string is not valid JSON, so a list read
	 * back from a bundle can hold null entries.
	 */
	public static final Creator<ModelHexonCar> CREATOR = new Parcelable.Creator<ModelHexonCar>() {
		public ModelHexonCar createFromParcel(Parcel in) {
			ModelHexonCar car = null;
			try {
				car = new ModelHexonCar(in);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return car;
		}

		public ModelHexonCar[] newArray(int size) {
			return new ModelHexonCar[size];
		}
	};

	/**
	 * The whole object is kept so that writeToParcel and getImageList can read it again later.
	 */
	private JSONObject json;
	private ArrayList<String> images;
	private ArrayList<String> thumbs;
	/**
	 * Only getImageList fills this, and getImageListWithTitle iterates it, so getImageList must
	 * run first or that loop hits a null list.
	 */
	private ArrayList<UAImagePair> imageList;
	private HashMap<String, String> labelDictionary;
	private HashMap<String, String> detailDictionary;
	private String title;

	/**
	 * The maps and lists are built only when both c and car are non-null. Otherwise they stay
	 * null, and any getter that reads them throws a NullPointerException.
	 */
	protected ModelHexonCar(JSONObject car, Context c) {
		if (null != c) {
			context = c;
		}
		json = car;

		if (c != null && json != null) {

			try {
				// When the title is missing, the error is logged and the title stays null, so the
				// list adapter blanks the name text.
				this.title = car.getString(TITLE_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}

			UALanguage la = UAModel.getInstance(c).getLanguage();

			// The label map must be assigned before the next call, because makeDetailDictionary
			// iterates the labelDictionary field rather than its labelMap parameter.
			labelDictionary = makeLabelDictionary(la);

			detailDictionary = makeDetailDictionary(labelDictionary, car);

			makeImageLists(car);
		}
	}

	/**
	 * Both lists are created empty before parsing, so getThumb and getImageUrls still work when
	 * the images object is missing. Entry i of each array is added as a pair. If thumbArray runs
	 * short, the exception ends the loop after the image at that index was already added, so
	 * images can end up one longer than thumbs.
	 */
	private void makeImageLists(JSONObject js) {
		images = new ArrayList<String>();
		thumbs = new ArrayList<String>();

		try {
			JSONObject imagesObj = js.getJSONObject(IMAGES_OBJECT_TAG);
			JSONArray imgArray = imagesObj.getJSONArray(IMAGES_CONTENT_TAG);
			JSONArray thumbArray = imagesObj.getJSONArray(THUMB_OBJECT_TAG);

			for (int i = 0; i < imgArray.length(); i++) {
				images.add(imgArray.getString(i));
				thumbs.add(thumbArray.getString(i));
			}

		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}

	private HashMap<String, String> makeDetailDictionary(
			Map<String, String> labelMap, JSONObject js) {
		HashMap<String, String> detailMap = new HashMap<String, String>();
		Iterator<String> keyIt = labelDictionary.keySet().iterator();
		String key;
		String label;
		while (keyIt.hasNext()) {
			key = keyIt.next();
			label = labelDictionary.get(key);
			try {
				if (!js.getString(key).equals("{}")) {

					// The mileage gets a dot before the last three digits, and only once. For
					// example "12345" becomes "12.345". A price goes whole to currency formatting.
					// Values of three characters or fewer are stored unchanged.
					if (key.equals(PRICE_TAG)
							&& js.getString(key).length() > 3) {

						String value = js.getString(key);

						// The currency is formatted with the shared static context, not with the
						// context of this car.
						String price = UACurrency.getFormattedCurrency(context, value);

						detailMap.put(label, price);

					} else if (key.equals(KM_TAG)
							&& js.getString(key).length() > 3) {

						String value = js.getString(key);

						String km = value.substring(0, value.length() - 3) + "."
								+ value.substring(value.length() - 3);

						detailMap.put(label, km);

					} else {
						detailMap.put(label, js.getString(key));
					}
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}

		return detailMap;
	}

	private HashMap<String, String> makeLabelDictionary(final UALanguage la) {
		// Shop and Datum get fixed labels, and every other key takes its label from the language
		// object.
		HashMap<String, String> labelMap = new HashMap<String, String>();
		labelMap.put(SHOP_TAG, "Shop");
		labelMap.put(BRAND_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_brand));
		labelMap.put(MODEL_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_model));
		labelMap.put(TYPE_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_type));
		labelMap.put(DOORS_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_numberdoors));
		labelMap.put(KM_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_mileage));
		labelMap.put(FUEL_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_fuel));
		labelMap.put(VERSNELLING_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_transmission));
		labelMap.put(BTW_MARGE_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_vat));
		labelMap.put(COLOR_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_color));
		labelMap.put(YEAR_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_constructionyear));
		labelMap.put(DATE_TAG, "Datum");
		labelMap.put(PRICE_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_price));
		labelMap.put(GEWICHT_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_weight));
		labelMap.put(CILINDERS_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_amountcilinders));
		labelMap.put(CC_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_cilindercapacity));
		labelMap.put(POWER_HP_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_powerhp));
		labelMap.put(POWER_KW_TAG,
				la.getString(UALanguage.UALang.catalog_hexon_label_powerkw));
		return labelMap;
	}

	/**
	 * This constructor passes the shared context, so the title, dictionaries and image lists are
	 * rebuilt from the parcelled JSON.
	 */
	private ModelHexonCar(Parcel in) throws JSONException {
		// in.readString() returns the string written by writeToParcel. If the shared context is
		// null at this point, only json is set and the car cannot answer its getters.
		this(new JSONObject(in.readString()), context);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON travels in the parcel, so URLs set through setImages are lost when the car
		// is parcelled.
		dest.writeString(json.toString());
	}

	/**
	 * Every field getter follows the same path: JSON key, then label, then value. Each returns
	 * null when the key was absent or skipped. Two keys that shared a localized label would read
	 * the same value.
	 */
	protected String getShop() {
		return detailDictionary.containsKey(labelDictionary.get(SHOP_TAG)) ? detailDictionary.get(labelDictionary
				.get(SHOP_TAG)) : null;
	}

	@SuppressWarnings("unchecked")
	public String getBrand() {
		return detailDictionary.containsKey(labelDictionary.get(BRAND_TAG)) ? detailDictionary
				.get(labelDictionary.get(BRAND_TAG)) : null;
	}

	public String getModel() {
		return detailDictionary.containsKey(labelDictionary.get(MODEL_TAG)) ? detailDictionary
				.get(labelDictionary.get(MODEL_TAG)) : null;
	}

	public String getType() {
		return detailDictionary.containsKey(labelDictionary.get(TYPE_TAG)) ? detailDictionary
				.get(labelDictionary.get(TYPE_TAG)) : null;

	}

	public String getKm() {
		return detailDictionary.containsKey(labelDictionary.get(KM_TAG)) ? detailDictionary
				.get(labelDictionary.get(KM_TAG)) : null;
	}

	/**
	 * Returns "brand model" joined by one space, or null unless both values are present.
	 */
	public String getName() {
		return detailDictionary.containsKey(labelDictionary.get(BRAND_TAG))
				&& detailDictionary.containsKey(labelDictionary.get(MODEL_TAG)) ? detailDictionary
				.get(labelDictionary.get(BRAND_TAG))
				+ " "
				+ detailDictionary.get(labelDictionary.get(MODEL_TAG))
				: null;
	}

	/**
	 * Returns the currency-formatted price, or the raw text when the price has three characters or
	 * fewer.
	 */
	public String getPrice() {
		return detailDictionary.containsKey(labelDictionary.get(PRICE_TAG)) ? detailDictionary
				.get(labelDictionary.get(PRICE_TAG)) : null;
	}

	public String getTitle() {
		return title;
	}

	public String getThumb() {
		// The adapter uses this first thumbnail for the row image, and null makes it clear the
		// image view.
		return !thumbs.isEmpty() ? thumbs.get(0) : null;
	}

	public ArrayList<String> getImageUrls() {
		// A non-empty list is returned as the field itself, so changes the caller makes show up in
		// this car. An empty result is a fresh list.
		return (!images.isEmpty()) ? images : new ArrayList<String>();
	}

	/**
	 * Reads the JSON again on every call and replaces imageList. Unlike makeImageLists, a failing
	 * index is skipped and the loop goes on. Only indexes where both strings are read produce a
	 * pair, built as thumb first, then image.
	 */
	public ArrayList<UAImagePair> getImageList() {
		JSONArray itemImages = null;
		JSONArray itemThumbs = null;
		imageList = new ArrayList<UAImagePair>();
		JSONObject imagesObject;
		try {
			imagesObject = json
					.getJSONObject("afbeeldingen");
			itemImages = imagesObject.getJSONArray("afbeelding");
			itemThumbs = imagesObject.getJSONArray("thumb");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (itemImages != null && itemThumbs != null) {

			int itemImagesLength = itemImages.length();

			for (int i = 0; i < itemImagesLength; i++) {
				String image = null;
				String thumb = null;
				try {
					image = itemImages.getString(i);
					thumb = itemThumbs.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (image != null && thumb != null) {
					imageList.add(new UAImagePair(thumb, image));
				}
			}
		}
		return imageList;
	}

	public ArrayList<UAImagePair> getImageListWithTitle() {
		ArrayList<UAImagePair> pairWithTitle = new ArrayList<UAImagePair>();

		// This uses the pairs from the most recent getImageList call and adds the car's title to
		// each one.
		for (UAImagePair pair : imageList) {
			pairWithTitle.add(new UAImagePair(title, pair.getThumb(), pair
					.getSource()));
		}

		return pairWithTitle;
	}

	public void setImages(Context context, ArrayList<String> images) {
		// Only the image list is replaced, while thumbs and json keep their values.
		this.images = images;
	}

	public ArrayList<String> getThumbs() {
		return thumbs;
	}

	protected Map<String, String> getDetailMap() {
		// The map is returned itself, keyed by display label rather than by JSON key.
		return detailDictionary;
	}
}
