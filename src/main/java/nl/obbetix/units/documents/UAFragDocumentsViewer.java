/*
 * Displays a downloaded document file in a PDF view. The file path and the item's metadata come
 * from the fragment arguments in onCreate, which runs before onCreateView and initUnit use them. A
 * menu action offers saving and, where email sharing is available, emailing. Saving copies the
 * file under a folder named after the model's slug, on external storage when it is mounted or in
 * the app's files directory otherwise. The media scanner then indexes the copy so a snackbar can
 * offer to open it. Emailing first copies the file to the external storage root and attaches that
 * copy, and onDestroy deletes both the downloaded file and that copy.
 */
package nl.obbetix.units.documents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.pdfview.PDFView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.share.EmailShare;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

public class UAFragDocumentsViewer extends Unit {

	public static final String DOCUMENT_SRC_TAG = "document_src";
	/**
	 * Same value as the folder fragment's DOCUMENTS_DATA, which puts the item under it.
	 */
	public static final String DOCUMENT_DATA = "document_data";
	private static final String TAG = UAFragDocumentsViewer.class.getName();

	private String documentPath;
	private String pdfName;
	/**
	 * Set in initUnit from documentPath; the source of both copies, and deleted in onDestroy.
	 */
	private File downloadedfile;
	/**
	 * Set only by moveFile, so it stays null until an email share and deleteFile then skips it.
	 */
	private String tempPath;
	private UADocumentsItem documentItem;

	private Bundle mBundle;

	@InjectView(R.id.pdfview) PDFView pdfView;

	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle bunde) {

		rootView = inflater.inflate(R.layout.documentview, container, false);
		setNavigationParams();

		ButterKnife.inject(this, rootView);
		initUnit();

		return rootView;
	}

	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Determine data of the document to open
		mBundle = this.getArguments();
		if (mBundle != null) {
			// Get document path
			if (mBundle.containsKey(DOCUMENT_SRC_TAG)
					&& !mBundle.getString(DOCUMENT_SRC_TAG).isEmpty()) {
				documentPath = mBundle.getString(DOCUMENT_SRC_TAG);
			} else {
				// Without a path there is nothing to show, so the unit goes back.
				backPressed();
			}

			// Get document metadata
			if (mBundle.containsKey(DOCUMENT_DATA)
					&& mBundle.getParcelable(DOCUMENT_DATA) != null) {
				documentItem = mBundle.getParcelable(DOCUMENT_DATA);
				pdfName = documentItem.getName();
			}
		}
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is the case handled in onOptionsItemSelected; the title comes from the
		// language model.
		menu.add(
			0,
			1,
			0,
			getUALanguage()
				.getString(UALanguage.UALang.documents_toast_save))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.getItem(0).setIcon(getActionButtonDrawable(getString(R.string.ft_share)));

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1: // save / share the PDF
				// In demo mode the share dialog is replaced by an alert.
				if (!isDemo()) {
					showShare();
				} else {
					UAMessage
						.showAlert(
							getActivity(),
							getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label),
							getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label),
							getLanguageString(UALanguage.UALang.demo_alert_functionality_error_button_label),
							null);
				}
				// The tap counts as handled in both branches.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override protected void initUnit() {
		// Enables onCreateOptionsMenu, which adds the save action.
		setHasOptionsMenu(true);
		// Download complete. Lets update UI
		downloadedfile = new File(documentPath);
		// Loading starts at once from the file, and enableSwipe lets the user page by swiping.
		pdfView.fromFile(downloadedfile).defaultPage(1).enableSwipe(true)
				.load();

		setUnitTitle(pdfName);
		((Template) getActivity())
				.setOnBackPressedListener(new OnBackPressedListener() {
					@Override public void doBack() {
						backPressed();
					}
				});
	}

	private void showShare() {
		final String downloadText = getUALanguage()
				.getString(UALanguage.UALang.documents_alert_share_save);
		final String emailText = getUALanguage().getString(
				UALanguage.UALang.images_share_email);
		// Counts the options: 1 when email is unavailable, giving just the save entry, or 2, with
		// email in slot index - 1, that is 1.
		int index = 1;
		if (canShareByEmail()) {
			index++;
		}
		String[] shareOptions = new String[index];
		shareOptions[0] = downloadText;
		if (canShareByEmail()) {
			shareOptions[index - 1] = emailText;
		}

		new MaterialDialog.Builder(getActivity()).items(shareOptions)
				.cancelable(true)
				.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallback() {
					@Override public void onSelection(MaterialDialog dialog,
							View view, int which, CharSequence text) {
						dialog.dismiss();

						// The choice is matched by its text, not by its position in the array.
						if (text.equals(downloadText)) {
							try {
								downloadPdf();
							} catch (IOException e) {
								// An IOException that escapes the copy, such as the source file
								// failing to open, ends here in the log with no message to the
								// user.
								UALogger.logException(TAG, e);
							}
						} else if (text.equals(emailText)) {
							try {
								emailPdf();
							} catch (IOException e) {
								UALogger.logException(TAG, e);
							}
						}
					}
				}).show();
	}

	private void downloadPdf() throws IOException {
		String fileDir = getUAModel().getSlug() + File.separator;

		// Every character other than letters, digits, dot and hyphen becomes an underscore: 'Year
		// plan 2' becomes 'Year_plan_2', then 'Year_plan_2.pdf' for extension pdf.
		String fName = pdfName.replaceAll("[^a-zA-Z0-9.-]", "_");
		String fileName = fName + "." + documentItem.getExtension();

		String finalPath;
		File fileDirFinal;

		// External storage is used only in the mounted, writable state; read-only media pass the
		// readable check but not this one, so the files directory is used.
		if (isExternalStorageWritable() && isExternalStorageReadable()) {
			fileDirFinal = getAlbumStorageDir(fileDir);

			fileDirFinal.mkdirs();
			finalPath = fileDirFinal.getPath() + "/" + fileName;

		} else {
			fileDirFinal = new File(getActivity().getFilesDir(), fileDir);
			fileDirFinal.mkdirs();
			finalPath = fileDirFinal.getPath() + "/" + fileName;

		}

		// open streams
		FileChannel inChannel = new FileInputStream(downloadedfile).getChannel();
		FileChannel outChannel = null;

		try {
			outChannel = new FileOutputStream(finalPath).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);

			// Tell the media scanner about the new file
			MediaScannerConnection.scanFile(
				getActivity(),
				new String[] { finalPath },
				null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override public void onScanCompleted(String path,
							final Uri uri) {
						// Posted to the activity's UI thread because the snackbar touches views.
						getActivity().runOnUiThread(new Runnable() {
							@Override public void run() {
								// The completion snackbar appears only when the scan yields a
								// non-empty uri; a scan that indexed nothing answers null.
								if (uri != null && !uri.toString().isEmpty()) {
									SnackbarManager
										.show(
											Snackbar
												.with(getActivity())
												.text(
													getUALanguage()
														.getString(
															UALanguage.UALang.general_alert_download_complete))
												.textColor(
													getColorSchemeModel()
														.getHeaderFGColour())
												.color(
													getColorSchemeModel()
														.getHeaderBGColour())
												.duration(Snackbar.SnackbarDuration.LENGTH_LONG)
												.actionLabel(
													"Open".toUpperCase())
												.actionListener(
													new ActionClickListener() {
														@Override public void onActionClicked(
																Snackbar snackbar) {
															snackbar
																.dismiss();
															Intent intent = new Intent(
																Intent.ACTION_VIEW);
															// The pdf type lets the system pick an app that
															// views PDFs; NO_HISTORY keeps that screen out of
															// the back stack once the user leaves it.
															intent
																.setDataAndType(
																	uri,
																"application/pdf");
															intent
																.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
															try {
																startActivity(intent);
															} catch (ActivityNotFoundException e) {
																UALogger.logException(
																	TAG, e);
															}
														}
													}),
											getActivity());
								}
							}
						});
					}
				});
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			// Any failure while copying or starting the scan shows the download-failed snackbar.
			getActivity().runOnUiThread(new Runnable() {
				@Override public void run() {

					SnackbarManager
						.show(
							Snackbar
								.with(getActivity())
								.text(
									getUALanguage().getString(
										UALanguage.UALang.general_alert_download_failed))
								.textColor(
									getColorSchemeModel().getHeaderFGColour())
								.color(
									getColorSchemeModel().getHeaderBGColour())
								.duration(Snackbar.SnackbarDuration.LENGTH_LONG), getActivity());
				}
			});
			// The finally block still runs after this return, so the streams are closed on
			// failure too.
			return;
		} finally {

			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	private File getAlbumStorageDir(String albumName) {
		// Directory below the external storage root
		File file = new File(
			Environment.getExternalStorageDirectory(),
			albumName);
		// Creates the folder below the external storage root if needed; callers call mkdirs again,
		// which then just returns false.
		file.mkdirs();
		return file;
	}

	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	private void moveFile() throws IOException {
		// A lighter cleanup than downloadPdf: only ?, # and % are removed and slashes become
		// underscores, so 'Q1/Q2 plan?' becomes 'Q1_Q2 plan'.
		String fileNameTmp = pdfName.replaceAll("[?#%]", "").replace("/", "_");
		String fileName = fileNameTmp + "." + documentItem.getExtension();

		// tempPath is set before the copy, so deleteFile removes even a partial copy.
		tempPath = Environment.getExternalStorageDirectory() + "/" + fileName;

		// create channels
		FileChannel inChannel = new FileInputStream(downloadedfile).getChannel();
		FileChannel outChannel = null;

		try {
			outChannel = new FileOutputStream(tempPath).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			// emailPdf must not attach a copy that failed.
			throw e;
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	private void emailPdf() throws IOException {
		String appName = getActivity().getResources().getString(
			R.string.app_name);

		// Get email subject and text, based on available document name
		String subject;
		// Without a name the subject gets only the app name as its placeholder value.
		if (documentItem.getName() != null) {
			subject = getUALanguage()
					.getStringWithPlaceholder(
						UALanguage.UALang.documents_share_email_subject,
						new String[] { appName, documentItem.getName() });
		} else {
			subject = getUALanguage()
					.getStringWithPlaceholder(
						UALanguage.UALang.documents_share_email_subject,
						new String[] { appName });
		}
		String text = getUALanguage().getStringWithPlaceholder(
			UALanguage.UALang.documents_share_email_text, new String[] { appName });

		EmailShare sharer = new EmailShare(getActivity());
		// moveFile must run first since it sets tempPath; when it throws, nothing is shared.
		moveFile();
		File tempFile = new File(tempPath);
		sharer.shareFromFile(tempFile, "application/pdf", subject, text, null);
	}

	@Override public void onDestroy() {
		super.onDestroy();

		// Removes the downloaded file and any email copy, ignoring whether each delete succeeds.
		deleteFile();
		pdfView = null;
	}

	private void deleteFile() {
		if (downloadedfile != null) {
			downloadedfile.delete();
		}
		if (tempPath != null) {
			File deleteMe = new File(tempPath);
			deleteMe.delete();
		}
	}

}
