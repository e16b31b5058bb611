/*
 * Declares the name, description, thumbnail and uid getters that media entries share.
 */
package nl.obbetix.model.media;

public interface MediaRoot {

    String getDescription();
    String getName();
    String getThumbUrl();
    String getUid();

}
