package nl.obbetix.units.documents;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

/**
 * Parcelable DocumentsFolderItem
 * <p>
 * One folder of the documents unit with the documents it holds.
 * </p>
 */
public class UADocumentsFolderItem implements Parcelable {
    private String uid;
    private String name;
    private LinkedList<UADocumentsItem> documents;

    /**
     * @param uid       String
     * @param name      String
     * @param documents the folder's documents; null gives an empty folder
     */
    public UADocumentsFolderItem(String uid, String name, LinkedList<UADocumentsItem> documents) {
        this.uid = uid;
        this.name = name;
        this.documents = documents != null ? documents : new LinkedList<UADocumentsItem>();
    }

    /**
     * Reads back in the order writeToParcel writes: uid, name, then the documents.
     */
    public UADocumentsFolderItem(Parcel in) {
        uid = in.readString();
        name = in.readString();
        documents = new LinkedList<UADocumentsItem>(in.createTypedArrayList(UADocumentsItem.CREATOR));
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the folder's documents, never null
     */
    public LinkedList<UADocumentsItem> getDocuments() {
        return documents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uid);
        out.writeString(name);
        out.writeTypedList(documents);
    }

    public static final Creator<UADocumentsFolderItem> CREATOR = new Creator<UADocumentsFolderItem>() {

        public UADocumentsFolderItem createFromParcel(Parcel in) {
            return new UADocumentsFolderItem(in);
        }

        public UADocumentsFolderItem[] newArray(int size) {
            return new UADocumentsFolderItem[size];
        }
    };
}
