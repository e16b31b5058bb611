/*
 * Shows a captured photo that sits in the external cache directory as "<slug>.jpg", and shares it
 * from an options menu item through save, email, Facebook or Twitter. onCreateView resolves the
 * capture model and lets the sensor pick the orientation. initUnit then registers menu and back
 * listeners that force portrait again, and loads the preview with Picasso. The share dialog
 * dispatches on the chosen item's text. Saving decodes the same cached file into a held Target,
 * writes it to an album folder, runs a media scan and reports the outcome through a snackbar.
 * onDestroy deletes the cached file.
 */
package nl.obbetix.units.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ListCallback;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.helpers.UANetwork;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This unit shows the preview of the image. 
 * From here you can share it.
 */
public class UAFragCapturePreview extends Unit {

	// Tag for logger
	private static final String TAG = UAFragCapturePreview.class.getName();

	// Url element name in result JSON object.
	private static final String URL = "url";

	// Image element name in result JSON object.
	private static final String IMAGE = "image";

	/**
	 * Set once in onCreateView, either from the unit model directly or, when that is another model
	 * class, from the manager's model registered under "capture".
	 */
	private UAModelCapture captureModel;

	// Instance variables for UI elements.
	private File previewImage;
	// Picasso holds a target weakly: the save's target is kept here until the image has loaded.
	private Target saveTarget;
	private ImageView preview;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.capture_preview, container, false);

		// Let the sensor decide the orientation
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Get model var from the fragments unit model.
		try {
			// Throws ClassCastException when the unit model is not a UAModelCapture, which sends
			// control to the lookup by type below.
			this.captureModel = (UAModelCapture) this.getUnitModel();
		} catch (ClassCastException cce) {
			UALogger.logException(TAG, cce);
			this.captureModel = (UAModelCapture) this.getUnitModelManager()
					.getUnitModelByType("capture");
		}
		setNavigationParams();
		// initUnit reads rootView in setPreviewImage, so it must run after the layout is inflated
		// above.
		initUnit();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		MenuItem item;
		// The save-toast label becomes the title of the single action item, whose id 1 is what
		// onOptionsItemSelected matches.
		String saveText = getUALanguage().getString(UALang.images_toast_save);

		item = menu.add(Menu.NONE, 1, Menu.NONE, saveText);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Index 0 is the item added just above only when the menu held no items before, and it
		// gets the share icon.
		menu.getItem(0).setIcon(getActionButtonDrawable(getString(R.string.ft_share)));

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		int id = item.getItemId();

		switch (id) {
		case 1:
			// In demo mode sharing is blocked and only an alert with the demo texts is shown.
			if (!isDemo()){
				// Handle image share
				this.showShare();
			} else {
				UAMessage.showAlert(this.getActivity(), getLanguageString(UALang.demo_alert_functionality_error_title_label), getLanguageString(UALang.demo_alert_functionality_error_text_label), getLanguageString(UALang.demo_alert_functionality_error_button_label), null);
			}
			break;
		default:
			// Any other id is passed to the superclass, and its result is returned in place of
			// true.
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	// Function to init all stuff for the unit.
	protected void initUnit() {
		
		((Template)getActivity()).getUaNavigation().registerMenuPressedListener(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Leaving through the navigation menu drops the sensor orientation set in
				// onCreateView, so the next screen is portrait.
				resetOrientation();
			}
		});
		
		((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener(){
			@Override
			public void doBack() {
				// Orientation is reset before backPressed so that it is already portrait when the
				// previous unit appears.
				resetOrientation();
				backPressed();
			}			
		});
		
		setPreviewImage();
		setHasOptionsMenu(true);
	}
	
	private void resetOrientation(){
		
		Activity act = this.getActivity();
		
		// The listeners can fire after the fragment is detached, when getActivity returns null and
		// the orientation calls would fail.
		if (act != null){
		
			// Unlock orientation and force portrait.
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			// NOSENSOR first releases the sensor setting, and PORTRAIT then pins the screen
			// upright.
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	// Sets preview image
	private void setPreviewImage() {
		preview = (ImageView) rootView.findViewById(R.id.capture_preview);
		// With slug "summer" this is <externalCacheDir>/summer.jpg, the one file that save, email,
		// Facebook and Twitter all read. Picasso's cache is cleared before the load so that a new
		// capture written under the same name is not served from memory.
		previewImage = new File(getActivity().getExternalCacheDir(), this
				.getUAModel().getSlug() + ".jpg");

		// ClearCache
		PicassoTools.clearCache(Picasso.with(getActivity()));
		// Load image and set to preview.
		Picasso.with(getActivity()).load(previewImage).into(preview);
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Removes the cached capture, so the shares that read previewImage cannot run after this
		// point.
		previewImage.delete();
		((Template)getActivity()).getUaNavigation().de_registerMenuPressedListener();
	}

	// Function that show the dialog for the share options.
	private void showShare() {
		// These labels must equal the strings getImageSharingOptions returns, because the
		// selection is matched by text rather than by index.
		String saveText = getUALanguage().getString(UALang.images_share_save);
		String emailText = getUALanguage().getString(
				UALang.images_share_email);

		String facebookText = getUALanguage().getString(
				UALang.images_share_facebook);

		String twitterText = getUALanguage().getString(
				UALang.images_share_twitter);

		String[] shareOptions = getImageSharingOptions();

		MaterialDialog.Builder listDialog = new MaterialDialog.Builder(getActivity())
				.items(shareOptions)
				.cancelable(true)
				.itemsCallbackSingleChoice(-1, new ListCallback() {
					// The index is ignored, and text that matches none of the four labels closes
					// the dialog with no action.
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						dialog.dismiss();
						if (text.equals(saveText)) {
							downloadImage();
						} else if (text.equals(emailText)) {
							shareEmail();
						} else if (text.equals(facebookText)) {
							shareFacebook();
						} else if (text.equals(twitterText)) {
							shareTwitter();
						}
					}
				});
		listDialog.show();
	}

	// Function to save the image to the file system.
	private void downloadImage() {

		try {
			// Picasso decodes the file into a bitmap off the main thread; assigning the anonymous
			// Target to saveTarget keeps it strongly reachable until a callback runs.
			Picasso.with(getActivity()).load(previewImage)
					.into(saveTarget = new Target() {

						// Saves the loaded image to the file system.
						@Override
						public void onBitmapLoaded(Bitmap bitmap,
								LoadedFrom from) {
							// For slug "summer" the folder is "summer/", and the file keeps the
							// cache name, so it is saved as summer/summer.jpg.
							String fileDir = getUAModel().getSlug()
									+ File.separator;
							String filename = previewImage.getName();

							// The extension picks the compress format below, so the cache name
							// decides between PNG and JPEG.
							String file_extension = getFileExtension(filename);

							File file;

							// Check storage state.
							if (isExternalStorageWritable()
									&& isExternalStorageReadable()) {
								// Get album dir
								File fileDirFinal = getAlbumStorageDir(fileDir);
								// Create dirs if not exists
								fileDirFinal.mkdirs();
								// Append filename to the dir.
								file = new File(fileDirFinal, filename);
							} else {
								// Create the images dir in app storage if not
								// exists.
								File fileDirFinal = new File(getActivity()
										.getFilesDir(), fileDir);
								// This branch is taken when external storage is not mounted, and
								// the album then goes under the app's private files directory.
								fileDirFinal.mkdirs();
								// Append filename to the dir.
								file = new File(fileDirFinal, filename);
							}

							// Create output stream based on the new file, closed on every way out.
							try (FileOutputStream outStream = new FileOutputStream(
										file)) {

								// Check on what extension to save the image.
								if (file_extension.toLowerCase().equals("png")) {
									// Quality 100 is passed for PNG as well, where the lossless
									// format ignores it.
									bitmap.compress(CompressFormat.PNG, 100,
											outStream);
								} else if (file_extension.toLowerCase()
										.equals("jpg")) {
									bitmap.compress(CompressFormat.JPEG, 100,
											outStream);
								} else {
									// Any extension other than png or jpg (in any case) is logged
									// and reported as a failed download. The return skips the
									// media scan, and try-with-resources still closes the stream.
									UALogger.log(TAG,
											"Unsupported file extension",
											2);

									notifyResult(getUALanguage().getString(
											UALang.general_alert_download_failed));

									return;
								}

								outStream.flush();
								outStream.close();

								// Also add image to the media library.

								MediaScannerConnection.scanFile(
										getActivity(),
										new String[] { file.getAbsolutePath() },
										null, new OnScanCompletedListener() {
											// The scan callback may arrive off the main thread,
											// which is why the snackbar is posted through
											// runOnUiThread.
											public void onScanCompleted(
													String path, final Uri uri) {

												getActivity()
														.runOnUiThread(
																new Runnable() {
																	@Override
																	public void run() {
																		// With a usable uri the snackbar offers an Open
																		// action. With a null or empty one only the plain
																		// success text is shown.
																		if (uri != null && !uri.toString().isEmpty()) {
																			SnackbarManager
																					.show(Snackbar
																							.with(getActivity())
																							.text(getUALanguage()
																									.getString(
																											UALang.images_alert_save_succeeded))
																							.textColor(
																									getColorSchemeModel()
																											.getHeaderFGColour())
																							.color(getColorSchemeModel()
																									.getHeaderBGColour())
																							.duration(
																									Snackbar.SnackbarDuration.LENGTH_LONG)
																							.actionLabel(
																									"Open"
																											.toUpperCase())
																							.actionListener(
																									new ActionClickListener() {
																										@Override
																										public void onActionClicked(
																												Snackbar clickedSnackbar) {
																											clickedSnackbar.dismiss();
																											// Opens the media store uri the scan returned with
																											// whatever app handles ACTION_VIEW for it.
																											startActivity(new Intent(
																													Intent.ACTION_VIEW,
																													uri));
																										}
																									}),
																							getActivity());
																		} else {
																			notifyResult(getUALanguage()
																					.getString(
																							UALang.images_alert_save_succeeded));
																		}
																	}
																});
											}
										});
							} catch (Exception e) {
								// Any failure while opening or writing the file, such as a folder
								// that could not be created, is logged and shown as a failed save.
								UALogger.logException(TAG, e);
								notifyResult(getUALanguage().getString(
										UALang.images_alert_save_failed));
							}
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							// Reached when Picasso cannot decode previewImage, for example when
							// the file no longer exists.
							notifyResult(getUALanguage().getString(
									UALang.images_alert_save_failed));
						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {

						}
					});
		} catch (Exception e) {
			// Only catches failures from starting the load; errors inside the callbacks are
			// handled there.
			UALogger.logException(TAG, e);
		}
	}

	// Function shows a snackbar message.
	private void notifyResult(String message) {

		// Styled with the colour scheme's header colours, the same ones the success snackbar with
		// the Open action uses.
		SnackbarManager.show(Snackbar.with(getActivity()).text(message)
				.textColor(getColorSchemeModel().getHeaderFGColour())
				.color(getColorSchemeModel().getHeaderBGColour())
				.duration(Snackbar.SnackbarDuration.LENGTH_LONG),
				getActivity());
	}

	/**
	 * Splits on a literal dot and takes the last piece, so "summer.jpg" gives "jpg" and "a.b.PNG"
	 * gives "PNG", which the caller lowercases. A name without a dot comes back whole, and any
	 * exception falls back to "jpg".
	 */
	private String getFileExtension(String filename) {
		String file_extension;

		try {
			String filenameArray[] = filename.split("\\.");
			file_extension = filenameArray[filenameArray.length - 1];
		} catch (Exception e) {
			UALogger.logException(TAG, e,
					"Exception trying to fetch extension from filename when downloading image.");
			file_extension = "jpg";
		}

		return file_extension;
	}

	// Function that returns the album dir on external storage, creating it if needed.
	private File getAlbumStorageDir(String albumName) {
		// Get the directory in the root of the external storage.
		File file = new File(Environment.getExternalStorageDirectory(),
				albumName);
		// mkdirs returns false when the folder already exists, and the result is ignored here as
		// in the caller.
		file.mkdirs();
		return file;
	}

	// Function that checks if the external storage is writable.
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable, so the combined check in downloadImage comes down
		// to this one state.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// Function that checks if the external storage is readable.
	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Read-only media also count as readable here, but the writable check rejects that state
		// before this result matters.
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(
						state);
	}

	/**
	 * Subject and body both fill the app name into their placeholders; the cached file is handed
	 * to EmailShare with the type "text/plain".
	 */
	private void shareEmail() {

		// Get subject
		String subject = getUALanguage().getStringWithPlaceholder(UALang.capture_share_email_subject_notitle, new String[]{getUAModel().getAppName()});
		
		// Get body
		String description = getUALanguage().getStringWithPlaceholder(UALang.capture_share_email_text, new String[]{getUAModel().getAppName()});

		EmailShare shareEmail = new EmailShare(getActivity());

		try {
			shareEmail.shareFromFile(previewImage, "text/plain", subject,
					description, null);
		} catch (FileNotFoundException e) {
			// A missing cache file ends in a generic alert whose handler does nothing but return
			// false.
			UALogger.logException(TAG, e);

			UAMessage.showAlert(this.getActivity(),
					getLanguageString(UALang.general_alert_title),
					getLanguageString(UALang.general_alert_text),
					getLanguageString(UALang.general_alert_button_ok),
					new Handler(new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {

							return false;
						}
					}));
		}

	}

	private void shareFacebook() {
		JSONObject json = new JSONObject();
		// The whole cached JPEG is Base64-encoded into the request body, so the payload grows with
		// the image size.
		final String encodedImage = BitmapHelper
				.getBase64StringFromPath(previewImage.getAbsolutePath());

		StringBuilder url = new StringBuilder();
		url.append(getResources().getString(R.string.base_api_url));
		url.append(getResources().getString(R.string.capture_image_api_url));
		// The endpoint is base API url, then capture image path, then this unit's uid, all joined
		// with no separators added.
		url.append(this.getUnitModel().getUid());

		try {
			json.put("device_uid", this.getUAModel().getDeviceUid());
			json.put(IMAGE, encodedImage);
		} catch (JSONException e) {
			// A JSON error is only printed, and the request still goes out with whatever fields
			// were put.
			e.printStackTrace();
		}

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only arg1 == 1 is handled; any other value drops the response with no message to
				// the user.
				if (msg.arg1 == 1) { // msg.arg1 = 1 -> success
					JSONObject obj = (JSONObject) msg.obj;

					try {
						if (obj.getBoolean("success")) {
							// A successful response without a "url" field ends silently, and no
							// share is started.
							if (obj.has(URL)) {
								shareImageFacebook(obj.getString(URL));
							}
						} else {
							UAMessage
									.showAlert(
											getActivity(),
											getLanguageString(UALang.general_alert_errorserver_title),
											getLanguageString(UALang.general_alert_errorserver_text),
											getLanguageString(UALang.general_alert_button_ok),
											null);

						}
					} catch (JSONException jsone) {
						jsone.printStackTrace();
					}
				}
			}
		};
		// Without a network connection no request is made and nothing tells the user.
		if (UANetwork.isAvailable(getActivity())) {
			ApiRequest.makeRequestForResponse(true, url.toString(),
					getActivity(), json, "basic", handler);
		}
	}
	
	private void shareImageFacebook(String url) {
		
		// Get share text
		String shareText = getUALanguage().getStringWithPlaceholder(UALang.images_share_facebook_text, new String[]{ getResources().getString(R.string.app_name)});
		
		FacebookShare fb = new FacebookShare(this.getActivity());
		// Shares the server's image url under the cache file name, with the app name as title and
		// the model's proxy url passed along.
		fb.shareWithImageFromUrl(previewImage.getName(), shareText, getResources().getString(R.string.app_name), url, UAModel.getInstance(getActivity()).getProxyUrl());
		

	}

	private void shareTwitter() {
		
		// The tweet text fills the app name into its placeholder and attaches the cached capture
		// file itself.
		new TwitterShare(getActivity())
		.shareWithImageFromFile(getUALanguage().getStringWithPlaceholder(UALang.capture_share_twitter_text, new String[]{getUAModel().getAppName()}), previewImage);
	}
}
