/*
 * Stand-in for com.kbeanie.imagechooser.api.ImageChooserManager (image-chooser library, not served
 * by a registry). Only what the app calls. choose() starts the gallery pick (291,
 * ACTION_GET_CONTENT image/*) or the camera (294, ACTION_IMAGE_CAPTURE writing to a new file,
 * whose path it returns) for a result of the fragment; submit(requestCode, data) hands the image
 * on as a file: a picked image is copied into the folder, a captured one is the file itself.
 */
package com.kbeanie.imagechooser.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    private static final int CHOOSE_IMAGE = 291;
    private static final int CAPTURE_IMAGE = 294;
    private static final String FILE_ERROR = "Corrupt or deleted file???";

    private final Fragment fragment;
    private final int type;
    private final String folderName;
    private ImageChooserListener listener;
    private String filePathOriginal;

    public ImageChooserManager(Fragment fragment, int type, String folderName, boolean shouldCreateThumbnails) {
        this.fragment = fragment;
        this.type = type;
        this.folderName = folderName;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the chooser for this manager's type. Returns the path the camera writes to (294),
     * null for a pick (291).
     */
    public String choose() throws Exception {
        if (type == CHOOSE_IMAGE) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            fragment.startActivityForResult(intent, CHOOSE_IMAGE);
            return null;
        } else if (type == CAPTURE_IMAGE) {
            File file = newImageFile();
            filePathOriginal = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            fragment.startActivityForResult(intent, CAPTURE_IMAGE);
            return filePathOriginal;
        }
        throw new IllegalArgumentException("Unknown chooser type " + type);
    }

    /** Gives back the camera's file path that choose() returned, to a rebuilt manager. */
    public void reinitialize(String path) {
        this.filePathOriginal = path;
    }

    public void submit(int requestCode, Intent data) {
        if (requestCode != type || listener == null) {
            return;
        }
        if (requestCode == CHOOSE_IMAGE) {
            Uri uri = data != null ? data.getData() : null;
            if (uri == null) {
                listener.onError(FILE_ERROR);
                return;
            }
            try {
                File file = newImageFile();
                copy(fragment.getActivity().getContentResolver().openInputStream(uri), file);
                if (file.length() == 0) {
                    file.delete();
                    listener.onError(FILE_ERROR);
                    return;
                }
                listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
            } catch (IOException | SecurityException e) {
                listener.onError(FILE_ERROR);
            }
        } else {
            File file = filePathOriginal != null ? new File(filePathOriginal) : null;
            if (file == null || !file.isFile() || file.length() == 0) {
                listener.onError(FILE_ERROR);
                return;
            }
            listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
        }
    }

    private File newImageFile() throws IOException {
        Context context = fragment.getActivity();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, folderName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        return new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    private static void copy(InputStream in, File file) throws IOException {
        if (in == null) {
            throw new IOException("No content");
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
