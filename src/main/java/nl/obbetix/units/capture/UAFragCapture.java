package nl.obbetix.units.capture;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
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

    protected static final int REQUEST_TAKE_PHOTO = 1;
    protected static final int REQUEST_CAMERA_PERMISSION = 2;

    protected UAModelCapture captureModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            captureModel = (UAModelCapture) getUnitModel();
        } catch (ClassCastException cce) {
            UALogger.logException(TAG, cce);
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
        return new File(getActivity().getExternalCacheDir(), getUAModel().getSlug() + ".jpg");
    }

    // Asks the camera app for a photo. An app that declares the camera permission must hold it
    // before it may start the camera, so it is asked for first when missing.
    protected void takePhoto() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }

        File photo = getPhotoFile();
        photo.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri(photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            UALogger.logException(TAG, e);
            showFailure();
        }
    }

    // The Uri the camera writes the photo through: a content Uri when the manifest declares a
    // FileProvider with authority "<package>.fileprovider" (as the share classes use), else a
    // file Uri.
    private Uri getPhotoUri(File photo) {
        String authority = getActivity().getPackageName() + ".fileprovider";
        if (getActivity().getPackageManager().resolveContentProvider(authority, 0) != null) {
            return FileProvider.getUriForFile(getActivity(), authority, photo);
        }
        return Uri.fromFile(photo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TAKE_PHOTO) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled camera leaves this screen as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        File photo = getPhotoFile();
        if (photo.length() > 0) {
            navigateTo(new UAFragCapturePreview(), null, true, true);
        } else {
            UALogger.log(TAG, "The camera wrote no photo to " + photo, 2);
            showFailure();
        }
    }

    private void showFailure() {
        UAMessage.showAlert(getActivity(),
                getLanguageString(UALang.general_alert_title),
                getLanguageString(UALang.general_alert_text),
                getLanguageString(UALang.general_alert_button_ok),
                null);
    }
}
