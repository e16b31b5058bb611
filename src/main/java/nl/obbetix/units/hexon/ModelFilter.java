package nl.obbetix.units.hexon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One search filter of the hexon unit: the key it is posted under and its values. Value 0 is the
 * "any" entry (empty key); the selected value starts there.
 */
public class ModelFilter implements Parcelable {

	private String filterKey;
	private String label;
	private ArrayList<FilterValue> filterValues;
	private int selected = 0;

	public static final Creator<ModelFilter> CREATOR = new Parcelable.Creator<ModelFilter>() {
		public ModelFilter createFromParcel(Parcel in) {
			return new ModelFilter(in);
		}

		public ModelFilter[] newArray(int size) {
			return new ModelFilter[size];
		}
	};

	protected ModelFilter(String filterKey, String label, ArrayList<FilterValue> filterValues) {
		this.filterKey = filterKey;
		this.label = label;
		this.filterValues = filterValues;
	}

	private ModelFilter(Parcel in) {
		filterKey = in.readString();
		label = in.readString();
		selected = in.readInt();
		filterValues = new ArrayList<FilterValue>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			filterValues.add(new FilterValue(in.readString(), in.readString()));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filterKey);
		dest.writeString(label);
		dest.writeInt(selected);
		dest.writeInt(filterValues.size());
		for (FilterValue value : filterValues) {
			dest.writeString(value.getValueKey());
			dest.writeString(value.getValueLabel());
		}
	}

	public String getFilterKey() {
		return filterKey;
	}

	public List<FilterValue> getFilterValues() {
		return filterValues;
	}

	/**
	 * Selects the value at the index of getFilterValues; an index outside it selects value 0.
	 */
	public void setSelectedValue(int index) {
		selected = index >= 0 && index < filterValues.size() ? index : 0;
	}

	public FilterValue getSelectedValue() {
		return filterValues.get(selected);
	}

	/**
	 * A value of a filter: the key posted for it (empty for any) and the label shown.
	 */
	public static class FilterValue {
		private String valueKey;
		private String valueLabel;

		protected FilterValue(String valueKey, String valueLabel) {
			this.valueKey = valueKey;
			this.valueLabel = valueLabel;
		}

		public String getValueKey() {
			return valueKey;
		}

		public String getValueLabel() {
			return valueLabel;
		}
	}
}
