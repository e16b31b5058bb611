package nl.obbetix.model;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nl.obbetix.logging.UALogger;

import org.json.JSONObject;

/**
 * This class is used to manage all the units in a loaded app.
 *
 */
public class UnitModelManager {

	private static final String TAG = UnitModelManager.class.getName();

	protected static final String UNITS_TAG = "units";
	protected static final String UNITS_TYPE_TAG = "type";

	private ArrayList<UnitItem> orderedUnits;

	/**
	 * The constructor loops all the units from a JSON object and loads it in a HashMap.
	 * Once all the units are loaded, it sorts them in the right position with the position variable of the unit.
	 *
	 * @param context The application context.
	 * @param unitsArray The JSONObject with unit data which needs to be parsed.
	 */
	public UnitModelManager(Context context, JSONObject unitsArray) {

		HashMap<Integer, UnitItem> hashUnits = new HashMap<Integer, UnitItem>();
		int maxPosition = 0;
		// loop through all units
		Iterator<String> unitKeysIterator = unitsArray.keys();

		while (unitKeysIterator.hasNext()) {
			String unitKey = unitKeysIterator.next();
			try {
				JSONObject unitJson = unitsArray.getJSONObject(unitKey);
				String moduleName = unitJson.getString(UNITS_TYPE_TAG);

				// Load the actual unit based on the JSON data
				String fileName = "UAModel" + moduleName.substring(0, 1).toUpperCase() + moduleName.substring(1);
				String packageName = context.getClass().getPackage().getName();
				packageName = packageName.substring(0, packageName.lastIndexOf(".")) + ".units";
				Class<?> uModelClass = Class.forName(packageName + "." + moduleName + "." + fileName);
				Constructor<?> uModelConstructor = uModelClass.getConstructor(new Class[]{Context.class, String.class});

				UnitItem uModel = (UnitItem) uModelConstructor.newInstance(new Object[]{context, unitJson.toString()});

				// Units sharing a position overwrite each other, and the last one read wins.
				hashUnits.put(uModel.getPosition(), uModel);
				maxPosition = Math.max(maxPosition, uModel.getPosition());

			} catch (Exception e) {
				// Any failure, such as bad JSON, an unknown type or no matching class or
				// constructor, skips only that unit.
				UALogger.logException(TAG, e);
			}
		} // End while for every unitkey

		// Sort the units in the right order
		orderedUnits = new ArrayList<UnitItem>();

		// Positions become list indices with the gaps closed: positions 0, 2 and 5 give indices 0,
		// 1 and 2. Negative positions are dropped.
		for (int i = 0; i <= maxPosition; i++) {
			if (hashUnits.containsKey(i)) {
				orderedUnits.add(hashUnits.get(i));
			}
		}
	}

	public ArrayList<UnitItem> getOrderedUnitsArray() {
		return orderedUnits;
	}

	/**
	 * This method is used to retrieve the unit model based on the position in the menu.
	 *
	 * @param position The position in which the method should look for the unit model.
	 * @return UnitItem model which is in the specified position.
	 */
	public UnitItem getUnitModelByPosition(int position) {
		// Looks up by index in the ordered list. The index can differ from a unit's position value
		// when positions have gaps.
		UnitItem uModel = null;

		if (orderedUnits != null && orderedUnits.size() > position && position >= 0) {
			uModel = orderedUnits.get(position);
		}

		return uModel;
	}

	/**
	 * This method is used to retrieve the unit model based on the unit type.
	 *
	 * @param type The type in which the method should look for the unit model.
	 * @return UnitItem model with the specified type.
	 */
	public UnitItem getUnitModelByType(String type) {
		UnitItem uModel = null;
		for (UnitItem uItem : orderedUnits) {
			if (uItem.getType().equals(type)) {
				uModel = uItem;
				break;
			}
		}
		return uModel;
	}

	/**
	 * This method is used to retrieve the position of the unit based on the unit type.
	 *
	 * @param type The type in which the method should look for the position.
	 * @return Position of the unit with the specified type in the menu.
	 */
	public int getUnitPosition(String type) {
		// Returns the list index of the first unit of that type, or -1 if there is none.
		int i = 0;
		for (UnitItem uItem : orderedUnits) {
			if (uItem.getType().equals(type)) {
				return i;
			}
			i++;
		}
		return -1;
	}
}
