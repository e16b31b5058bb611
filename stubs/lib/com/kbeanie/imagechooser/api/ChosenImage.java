/*
 * Stand-in for com.kbeanie.imagechooser.api.ChosenImage (image-chooser library, not served by a
 * registry). Only what the app calls: the path of the chosen image's file.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String filePathOriginal;

    ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}
