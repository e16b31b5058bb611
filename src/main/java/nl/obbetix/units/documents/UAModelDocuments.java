package nl.obbetix.units.documents;

import android.content.Context;

import java.util.LinkedList;

import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Documents unit model. It reads the unit's content: {"documents": [document, ...], "folders":
 * [{"uid", "name", "documents": [document, ...]}, ...]}, a document having the keys of
 * UADocumentsItem.
 */
public class UAModelDocuments extends UnitItem {

    /**
     * Uid of the folder that holds the documents outside any folder.
     */
    public static final String FAKE_FOLDER_UID = "fake_uid";

    private static final String DOCUMENTS_TAG = "documents";
    private static final String FOLDERS_TAG = "folders";
    private static final String FOLDER_UID_TAG = "uid";
    private static final String FOLDER_NAME_TAG = "name";

    public UAModelDocuments(Context context, String unit) {
        super(context, unit);
    }

    /**
     * The folders: first, when there are documents outside any folder, a folder with uid
     * FAKE_FOLDER_UID that holds them, then the content's folders in their order. Each call
     * builds a new list, so a caller may remove entries from it.
     *
     * @return LinkedList of folders, empty when the content has none
     */
    public LinkedList<UADocumentsFolderItem> getDocuments() {
        LinkedList<UADocumentsFolderItem> folders = new LinkedList<UADocumentsFolderItem>();
        JSONObject content = getJsonContentObject();
        if (content == null) {
            return folders;
        }

        LinkedList<UADocumentsItem> looseDocuments = parseDocuments(content.optJSONArray(DOCUMENTS_TAG));
        if (!looseDocuments.isEmpty()) {
            folders.add(new UADocumentsFolderItem(FAKE_FOLDER_UID, "", looseDocuments));
        }

        JSONArray jsonFolders = content.optJSONArray(FOLDERS_TAG);
        if (jsonFolders != null) {
            for (int i = 0; i < jsonFolders.length(); i++) {
                JSONObject folder = jsonFolders.optJSONObject(i);
                if (folder != null) {
                    folders.add(new UADocumentsFolderItem(folder.optString(FOLDER_UID_TAG),
                            folder.optString(FOLDER_NAME_TAG),
                            parseDocuments(folder.optJSONArray(DOCUMENTS_TAG))));
                }
            }
        }
        return folders;
    }

    /**
     * @return all documents of all folders from getDocuments, the loose ones first
     */
    public LinkedList<UADocumentsItem> getExtractedDocumentsFromFolders() {
        LinkedList<UADocumentsItem> documents = new LinkedList<UADocumentsItem>();
        for (UADocumentsFolderItem folder : getDocuments()) {
            documents.addAll(folder.getDocuments());
        }
        return documents;
    }

    /**
     * @return true when getExtractedDocumentsFromFolders is not empty
     */
    public boolean hasDocuments() {
        return !getExtractedDocumentsFromFolders().isEmpty();
    }

    private LinkedList<UADocumentsItem> parseDocuments(JSONArray jsonDocuments) {
        LinkedList<UADocumentsItem> documents = new LinkedList<UADocumentsItem>();
        if (jsonDocuments == null) {
            return documents;
        }
        for (int i = 0; i < jsonDocuments.length(); i++) {
            JSONObject doc = jsonDocuments.optJSONObject(i);
            if (doc != null) {
                documents.add(new UADocumentsItem(doc.optString(UADocumentsItem.UID),
                        doc.optString(UADocumentsItem.MIME),
                        doc.optString(UADocumentsItem.EXTENSION),
                        doc.optString(UADocumentsItem.SOURCE),
                        doc.optString(UADocumentsItem.EMBED),
                        doc.optString(UADocumentsItem.THUMB),
                        doc.optString(UADocumentsItem.NAME),
                        doc.optString(UADocumentsItem.DESCRIPTION),
                        doc.optInt(UADocumentsItem.VIEWS, 0)));
            }
        }
        return documents;
    }
}
