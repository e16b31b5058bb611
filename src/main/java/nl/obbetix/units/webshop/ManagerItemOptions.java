/*
 * Holds an item's options, parsed once from a JSON array, each with a mutable selected flag.
 * Choices are made through setSelected on the options from getAllOptions and reset by
 * clearAllOptions. getSelectedOptions filters the options in their JSON order. UAModelItem adds
 * the selected options' price_adjust to its price and carries selections across copies by uid.
 */
package nl.obbetix.units.webshop;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The extra options of an item ([{"uid","name","price_adjust","stock"}]) and which are chosen.
 * Stock -1 is unlimited.
 */
public class ManagerItemOptions {

    private final ArrayList<Option> options = new ArrayList<Option>();

    public ManagerItemOptions(JSONArray json) {
        // A null array gives no options, and entries that are not objects are skipped.
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject option = json.optJSONObject(i);
            if (option != null) {
                options.add(new Option(option));
            }
        }
    }

    public void clearAllOptions() {
        for (Option option : options) {
            option.setSelected(false);
        }
    }

    public ArrayList<Option> getAllOptions() {
        // This returns the held list itself, so setSelected on its elements changes this manager's
        // state.
        return options;
    }

    public ArrayList<Option> getSelectedOptions() {
        // A new list is built on each call, in the same order as the JSON.
        ArrayList<Option> selected = new ArrayList<Option>();
        for (Option option : options) {
            if (option.isSelected()) {
                selected.add(option);
            }
        }
        return selected;
    }

    public static class Option {

        private final String uid;
        private final String name;
        private final String priceAdjust;
        private final int stock;
        private boolean selected = false;

        Option(JSONObject json) {
            uid = json.optString("uid", "");
            name = json.optString("name", "");
            // The price adjustment is kept as text. UAModelItem.amount parses it, turning "," into
            // "." and any unparsable value into 0.
            priceAdjust = json.optString("price_adjust", "0.00");
            // A missing stock value gives -1, which counts as unlimited.
            stock = json.optInt("stock", -1);
        }

        public String getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public String getPriceAdjust() {
            return priceAdjust;
        }

        public int getStock() {
            return stock;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
