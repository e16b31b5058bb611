package nl.obbetix.units.capture;

import android.os.Bundle;

/**
 * Capture unit without a message: takes the photo at once when the unit opens. Its screen keeps
 * only the button, for another try after the camera was cancelled or on return from the preview.
 */
public class UAFragCaptureCamera extends UAFragCapture {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when the unit opens, not when its view comes back from the preview.
        if (savedInstanceState == null) {
            takePhoto();
        }
    }
}
