package nl.obbetix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image to show in the image viewer: a title, a thumbnail URL and the full image (a URL or a
 * file path).
 */
public class UAImagePair implements Parcelable {

	private String title;
	private String thumb;
	private String source;

	/**
	 * A titled image without a thumbnail: (title, source), as the client card screens call it.
	 * Callers disagree on this form: the hexon car model passes (thumb, source).
	 */
	public UAImagePair(String title, String source) {
		this(title, null, source);
	}

	public UAImagePair(String title, String thumb, String source) {
		this.title = title;
		this.thumb = thumb;
		this.source = source;
	}

	protected UAImagePair(Parcel in) {
		title = in.readString();
		thumb = in.readString();
		source = in.readString();
	}

	public String getTitle() {
		return title;
	}

	public String getThumb() {
		return thumb;
	}

	public String getSource() {
		return source;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(thumb);
		dest.writeString(source);
	}

	public static final Parcelable.Creator<UAImagePair> CREATOR = new Parcelable.Creator<UAImagePair>() {
		@Override
		public UAImagePair createFromParcel(Parcel in) {
			return new UAImagePair(in);
		}

		@Override
		public UAImagePair[] newArray(int size) {
			return new UAImagePair[size];
		}
	};
}
