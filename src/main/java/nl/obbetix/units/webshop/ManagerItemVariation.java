package nl.obbetix.units.webshop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The variations of an item ({"labels":[...],"items":[{"uid","price","stock","values":{label:
 * value}}]}) and the one chosen. A variation's price is added to the item's base price; stock -1
 * is unlimited, 0 is sold out.
 */
public class ManagerItemVariation {

    private final ArrayList<String> labels = new ArrayList<String>();
    private final ArrayList<Variation> variations = new ArrayList<Variation>();
    private Variation selected;

    public ManagerItemVariation(JSONObject json) {
        if (json != null) {
            JSONArray labelArray = json.optJSONArray("labels");
            for (int i = 0; labelArray != null && i < labelArray.length(); i++) {
                labels.add(labelArray.optString(i));
            }
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    variations.add(new Variation(item, labels));
                }
            }
        }
        clearAllVariations();
    }

    /** Back to the first variation in stock (the first one if none is). */
    public void clearAllVariations() {
        selected = null;
        for (Variation variation : variations) {
            if (variation.inStock()) {
                selected = variation;
                break;
            }
        }
        if (selected == null && !variations.isEmpty()) {
            selected = variations.get(0);
        }
    }

    public ArrayList<String> getAllVariationLabels() {
        return labels;
    }

    /**
     * Per label the values to choose from, the chosen one first: the values of the variations in
     * stock that agree with the chosen variation on all labels before it.
     */
    public HashMap<String, ArrayList<String>> getUpdatedValuesMap() {
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        if (selected == null) {
            return map;
        }
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            ArrayList<String> values = new ArrayList<String>();
            values.add(selected.getValueForLabel(label));
            for (Variation variation : variations) {
                if (variation.inStock() && variation.agreesBefore(selected, i)
                        && !values.contains(variation.getValueForLabel(label))) {
                    values.add(variation.getValueForLabel(label));
                }
            }
            map.put(label, values);
        }
        return map;
    }

    /**
     * Chooses the variation with the given values (label to value), in stock if one is; if none
     * has all of them, the one with most of the earlier labels' values. Then as above.
     */
    public HashMap<String, ArrayList<String>> getUpdatedValuesMap(HashMap<String, String> selection) {
        Variation best = null;
        int bestScore = -1;
        for (Variation variation : variations) {
            if (!variation.inStock()) {
                continue;
            }
            int score = 0;
            for (int i = 0; i < labels.size(); i++) {
                String wanted = selection.get(labels.get(i));
                if (wanted == null) {
                    continue;
                }
                if (!wanted.equals(variation.getValueForLabel(labels.get(i)))) {
                    break;
                }
                score++;
            }
            if (score > bestScore) {
                best = variation;
                bestScore = score;
            }
        }
        if (best != null) {
            selected = best;
        }
        return getUpdatedValuesMap();
    }

    /** The chosen variation; an empty one (uid "") for an item without variations. */
    public Variation getSelectedVariation() {
        return selected != null ? selected : new Variation(new JSONObject(), labels);
    }

    public List<Variation> getSelectedVariations() {
        ArrayList<Variation> list = new ArrayList<Variation>();
        if (selected != null) {
            list.add(selected);
        }
        return list;
    }

    /** Chooses the variation with this uid, if there is one. */
    void select(String uid) {
        for (Variation variation : variations) {
            if (variation.getUid().equals(uid)) {
                selected = variation;
            }
        }
    }

    public static class Variation {

        private final String uid;
        private final String price;
        private final int stock;
        private final List<String> labels;
        private final HashMap<String, String> values = new HashMap<String, String>();

        Variation(JSONObject json, List<String> labels) {
            this.uid = json.optString("uid", "");
            this.price = json.optString("price", "0");
            this.stock = json.optInt("stock", -1);
            this.labels = labels;
            JSONObject valueObject = json.optJSONObject("values");
            if (valueObject != null) {
                for (String label : labels) {
                    values.put(label, valueObject.optString(label, ""));
                }
            }
        }

        public String getUid() {
            return uid;
        }

        public List<String> getLabels() {
            return labels;
        }

        public String getValueForLabel(String label) {
            return values.get(label);
        }

        String getPrice() {
            return price;
        }

        boolean inStock() {
            return stock > 0 || stock == -1;
        }

        private boolean agreesBefore(Variation other, int index) {
            for (int i = 0; i < index; i++) {
                String label = labels.get(i);
                String value = values.get(label);
                if (value == null ? other.values.get(label) != null : !value.equals(other.values.get(label))) {
                    return false;
                }
            }
            return true;
        }
    }

}
