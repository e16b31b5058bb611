/*
 * Turns a reply's data.elements array into a tree of UAModelCategory and UAModelItem objects.
 * parseElements and the UAModelCategory constructor call each other, so every nested "elements"
 * array is parsed when its category is built. A missing reply, data object or elements array gives
 * an empty list. getItemsMapFromCategories flattens the tree into a map keyed by item name.
 */
package nl.obbetix.units.webshop;

import java.util.ArrayList;
import java.util.HashMap;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the catalogue of a products answer: data.elements, a tree of categories ("elements"
 * below each) and items.
 */
public class CatalogDataHandler {

    private static final String TAG = CatalogDataHandler.class.getName();
    private static final String DATA_TAG = "data";
    static final String ELEMENTS_TAG = "elements";
    private static final String TYPE_TAG = "type";

    private final ArrayList<UAModelElement> topLevelElements;

    public CatalogDataHandler(JSONObject reply) {
        JSONObject data = reply == null ? null : reply.optJSONObject(DATA_TAG);
        topLevelElements = parseElements(data == null ? null : data.optJSONArray(ELEMENTS_TAG));
    }

    public ArrayList<UAModelElement> getTopLevelElements() {
        return topLevelElements;
    }

    /**
     * All items below the elements, at any depth, by name.
     */
    public static HashMap<String, UAModelItem> getItemsMapFromCategories(ArrayList<UAModelElement> elements) {
        HashMap<String, UAModelItem> items = new HashMap<String, UAModelItem>();
        if (elements != null) {
            for (UAModelElement element : elements) {
                if (element instanceof UAModelItem) {
                    // Items with the same name overwrite one another, so the one met last wins. A
                    // name that is JSON null becomes a null key.
                    items.put(((UAModelItem) element).getName(), (UAModelItem) element);
                } else if (element instanceof UAModelCategory) {
                    // Nested results are merged with putAll in the order the categories are met.
                    // An item deeper in the tree can therefore replace an earlier one with the
                    // same name.
                    items.putAll(getItemsMapFromCategories(((UAModelCategory) element).getNextRow()));
                }
            }
        }
        return items;
    }

    static ArrayList<UAModelElement> parseElements(JSONArray array) {
        ArrayList<UAModelElement> elements = new ArrayList<UAModelElement>();
        if (array == null) {
            return elements;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                // getJSONObject throws for an entry that is not an object. That entry is logged
                // and skipped, and the loop goes on.
                JSONObject element = array.getJSONObject(i);
                String type = element.optString(TYPE_TAG);
                // An entry whose type is missing or unknown is dropped without logging, because
                // optString gives an empty string.
                if (UAModelElement.TYPE_CATEGORY.equals(type)) {
                    elements.add(new UAModelCategory(element));
                } else if (UAModelElement.TYPE_ITEM.equals(type)) {
                    elements.add(new UAModelItem(element));
                }
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }
        return elements;
    }
}
