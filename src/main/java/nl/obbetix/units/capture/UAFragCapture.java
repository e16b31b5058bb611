/*
 * On creation the unit takes its UAModelCapture from its unit model and, if the cast fails, from
 * the manager's model for the type capture. onCreateView inflates the layout, sets the navigation
 * parameters and calls initUnit, which installs back handling, applies the colours and message and
 * wires the button. takePhoto and onActivityResult are linked by REQUEST_TAKE_PHOTO: only that
 * request code with RESULT_OK opens the preview, and other codes go to the superclass. The photo's
 * name comes from the app slug, so capture and preview use the same file as long as the slug stays
 * the same.
 */
package nl.obbetix.units.capture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UATextView;
import nl.obbetix.logging.UALogger;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

/**
 * Capture unit with a message: shows the message and a button that takes the photo with the
 * device's camera. The camera writes the photo to <external cache>/<slug>.jpg, where
 * UAFragCapturePreview reads it, and the preview is opened.
 */
public class UAFragCapture extends Unit {

    private static final String TAG = UAFragCapture.class.getName();
    public static final String UNIT_TYPE = "capture";

    /**
     * This code is matched in onActivityResult; results with any other request code are passed to
     * the superclass.
     */
    protected static final int REQUEST_TAKE_PHOTO = 1;

    protected UAModelCapture captureModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            captureModel = (UAModelCapture) getUnitModel();
        } catch (ClassCastException cce) {
            UALogger.logException(TAG, cce);
            // Reached when the unit model is not a capture model; the failure is logged and the
            // lookup by type is used.
            captureModel = (UAModelCapture) getUnitModelManager().getUnitModelByType(UNIT_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.capture, container, false);
        setNavigationParams();
        initUnit();
        ((Template) getActivity()).getUaNavigation().hideUnitLoader();
        return rootView;
    }

    @Override
    protected void initUnit() {
        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        setBackground();

        UATextView message = (UATextView) rootView.findViewById(R.id.capture_message);
        message.setTextColor(getColorSchemeModel().getContentFGColour());
        String text = captureModel == null ? null : captureModel.getMessage();
        // A null, empty or whitespace-only message hides the text view completely: a message of
        // only spaces is GONE.
        if (text == null || text.trim().isEmpty()) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(text);
        }

        UAButton takePhoto = (UAButton) rootView.findViewById(R.id.capture_take_photo);
        takePhoto.setBackgroundColor(getColorSchemeModel().getButtDefaultBG());
        takePhoto.setTextColor(getColorSchemeModel().getButtDefaultFG());
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
    }

    // The file the camera writes and the preview reads.
    private File getPhotoFile() {
        // For a slug shop this is <external cache>/shop.jpg.
        return new File(getActivity().getExternalCacheDir(), getUAModel().getSlug() + ".jpg");
    }

    // Asks the camera app for a photo, written to the file the preview reads.
    protected void takePhoto() {
        File photo = getPhotoFile();
        // A photo left over from an earlier capture is removed first; the delete result is ignored
        // because the file may not exist yet.
        photo.delete();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // The camera's answer comes back to this fragment's onActivityResult with
        // REQUEST_TAKE_PHOTO.
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TAKE_PHOTO) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled camera leaves this screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            // The preview is only opened after the camera reports success, when the photo file
            // should have been written.
            navigateTo(new UAFragCapturePreview(), null, true, true);
        }
    }
}
