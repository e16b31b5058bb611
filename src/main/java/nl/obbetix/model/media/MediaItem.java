/*
 * Holds one media entry as plain mutable fields (name, description, uid, source and thumbnail
 * URLs, and view count) with getters and setters. It satisfies MediaRoot through getName,
 * getDescription, getThumbUrl and getUid.
 */
package nl.obbetix.model.media;

public class MediaItem implements MediaRoot {

    /**
     * Neither constructor sets id, and it has no accessor here, so it stays 0 unless a subclass or
     * same-package code assigns it.
     */
    protected int id;
    protected String name;
    protected String description;
    protected String uid;
    protected String sourceUrl;
    protected String thumbUrl;
    protected int viewCount;

    /**
     * Leaves every String null and viewCount at 0 until the setters are called.
     */
    public MediaItem() {}

    public MediaItem(String name, String desc, String uid, String srcUrl, String thmbUrl, int viewCnt) {
        this.name = name;
        this.description = desc;
        this.uid = uid;
        this.sourceUrl = srcUrl;
        this.thumbUrl = thmbUrl;
        this.viewCount = viewCnt;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return this.uid;
    }

    public void setSourceUrl(String url){
        this.sourceUrl = url;
    }

    public String getSourceUrl(){
        return this.sourceUrl;
    }

    public void setThumbUrl(String url) {
        this.thumbUrl = url;
    }

    public String getThumbUrl(){
        return this.thumbUrl;
    }

    public void setViewCount(int count) {
        this.viewCount = count;
    }

    public int getViewCount() {
        return this.viewCount;
    }
}
