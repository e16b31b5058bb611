/*
 * Carries one document's identifier, MIME type, extension, source, embed value, thumbnail, name,
 * description and view count, which cannot change after construction because only getters are
 * exposed. It can be put into a Bundle as a Parcelable, where writeToParcel and the Parcel
 * constructor must handle the fields in the same order, and it is also Serializable.
 */
package nl.obbetix.units.documents;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcelable DocumentsItem
 * <p>
 * Class that holds all data for one single document item.
 * <p>
 *
 * @see android.os.Parcelable
 * @see java.io.Serializable
 */
public class UADocumentsItem implements Parcelable, Serializable {
    /**
     * String keys, one for each field below.
     */
    public static final String UID = "uid";
    public static final String MIME = "mime";
    public static final String EXTENSION = "extension";
    public static final String SOURCE = "source";
    public static final String EMBED = "embed";
    public static final String THUMB = "thumb";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String VIEWS = "views";
    private String uid;
    private String mime;
    private String extension;
    private String source;
    private String embed;
    private String thumb;
    private String name;
    private String description;
    private int views;

    /**
     * Parcelable constructor
     *
     * @param uid         String
     * @param mime        String
     * @param extension   String
     * @param source      String
     * @param embed       String
     * @param thumb       String
     * @param name        String
     * @param description String
     * @param views       int
     */
    public UADocumentsItem(String uid, String mime, String extension, String source, String embed, String thumb, String name, String description, int views) {
        this.uid = uid;
        this.mime = mime;
        this.extension = extension;
        this.source = source;
        this.embed = embed;
        this.thumb = thumb;
        this.name = name;
        this.description = description;
        this.views = views;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, eight strings then the int;
     * changing either order alone would shift every later field.
     */
    public UADocumentsItem(Parcel in) {
        uid = in.readString();
        mime = in.readString();
        extension = in.readString();
        source = in.readString();
        embed = in.readString();
        thumb = in.readString();
        name = in.readString();
        description = in.readString();
        views = in.readInt();
    }

    /**
     * @return String
     */
    public String getUid() {
        return uid;
    }

    /**
     * @return String
     */
    public String getMime() {
        return mime;
    }

    /**
     * @return String
     */
    public String getExtension() {
        return extension;
    }

    /**
     * @return String
     */
    public String getSource() {
        return source;
    }

    /**
     * @return String
     */
    public String getEmbed() {
        return embed;
    }

    /**
     * @return String
     */
    public String getThumb() {
        return thumb;
    }

    /**
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return int
     */
    public int getViews() {
        return views;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Flags are not consulted; every field is written the same way each time.
        out.writeString(uid);
        out.writeString(mime);
        out.writeString(extension);
        out.writeString(source);
        out.writeString(embed);
        out.writeString(thumb);
        out.writeString(name);
        out.writeString(description);
        out.writeInt(views);
    }

    /**
     * The Parcelable contract requires this public static CREATOR field; it rebuilds an item
     * through the Parcel constructor, as when the document_data entry of a Bundle is read back.
     */
    public static final Creator<UADocumentsItem> CREATOR = new Creator<UADocumentsItem>() {

        public UADocumentsItem createFromParcel(Parcel in) {
            return new UADocumentsItem(in);
        }

        public UADocumentsItem[] newArray(int size) {
            // Slots start as null for the framework to fill.
            return new UADocumentsItem[size];
        }
    };
}
