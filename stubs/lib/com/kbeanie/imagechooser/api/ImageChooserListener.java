/*
 * Stand-in for com.kbeanie.imagechooser.api.ImageChooserListener (image-chooser library, not
 * served by a registry): told of the chosen image or of an error.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
