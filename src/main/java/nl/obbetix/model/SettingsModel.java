package nl.obbetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The settings row of the drawer ("settings" in the app definition): its icon glyph and name.
 */
public class SettingsModel implements Parcelable {

	private String icon;
	private String menuName;

	public SettingsModel(JSONObject settings) {
		icon = settings == null ? "" : settings.optString("icon", "");
		menuName = settings == null ? "" : settings.optString("menu_name", "");
	}

	protected SettingsModel(Parcel in) {
		icon = in.readString();
		menuName = in.readString();
	}

	public String getIcon() {
		return icon;
	}

	public String getMenuName() {
		return menuName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(icon);
		dest.writeString(menuName);
	}

	public static final Parcelable.Creator<SettingsModel> CREATOR = new Parcelable.Creator<SettingsModel>() {
		@Override
		public SettingsModel createFromParcel(Parcel in) {
			return new SettingsModel(in);
		}

		@Override
		public SettingsModel[] newArray(int size) {
			return new SettingsModel[size];
		}
	};
}
