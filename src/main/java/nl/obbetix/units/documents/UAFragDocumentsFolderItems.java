/*
 * Shows the documents of one folder, taken from the fragment arguments, as a grid, or as a styled
 * empty-state label when the folder has none. A tap on a grid cell downloads that document's
 * source to a file with a new AsyncHttpClient. Progress shows first in a dialog and then in a
 * progress wheel overlay. On success the viewer unit opens with the file path and the item's
 * metadata. The client of the latest tap is kept so that cancelling the dialog or destroying the
 * unit cancels its download.
 */
package nl.obbetix.units.documents;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.LinkedList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.apache.http.Header;

public class UAFragDocumentsFolderItems extends Unit {

	public static final String DOCUMENTS_DATA = "document_data";
	/**
	 * Static, so it is shared by every instance; each onCreate replaces it with a dialog bound to
	 * the current activity.
	 */
	private static ProgressDialog progBar;
	private String unitTitle = "";
	private UADocumentsFolderItem folder;
	private LinkedList<UADocumentsItem> folderItems;
	private UAAdapterDocumentsItem documentsItemAdapter;
	private ProgressWheel progressWheel;
	// The client of the latest tap, whose download onDestroy cancels.
	private AsyncHttpClient client;

	@InjectView(R.id.media_gridview) GridView folderGrid;
	@InjectView(R.id.media_no_items_label) UATextView noItemsText;
	@InjectView(R.id.processing_overlay) View processingOverlay;

	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Bundle args = this.getArguments();
		// Determine folder data
		if (args != null && args.containsKey(DOCUMENTS_DATA)) {
			folder = args.getParcelable(DOCUMENTS_DATA);
			if (folder != null && folder.getName() != null
					&& !folder.getName().isEmpty()) {
				// The title stays empty unless the folder has a non-empty name.
				unitTitle = folder.getName();
			}
		}

		// Set up progress dialog
		progBar = new ProgressDialog(getActivity());
		progBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelable so the back key can close the dialog, which fires the cancel listener set in
		// onItemClick and stops the download.
		progBar.setCancelable(true);
	}

	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle bundle) {
		rootView = inflater.inflate(R.layout.media_grid_layout, container,
				false);

		setNavigationParams();
		setBackground();

		// Views must be injected before initUnit, which reads processingOverlay, noItemsText and
		// folderGrid.
		ButterKnife.inject(this, rootView);
		initUnit();
		return rootView;
	}

	@Override protected void initUnit() {
		processingOverlay.setVisibility(View.GONE);
		// Clickable so that, once shown, the overlay takes touches instead of the grid beneath it.
		processingOverlay.setClickable(true);
		progressWheel = (ProgressWheel) processingOverlay
				.findViewById(R.id.overlay_progresswheel);
		progressWheel.setVisibility(View.GONE);

		setUnitTitle(unitTitle);
		setItemsLayout();

		((Template) getActivity())
				.setOnBackPressedListener(new OnBackPressedListener() {
					@Override public void doBack() {
						backPressed();
					}
				});
	}

	private void setItemsLayout() {
		// The adapter gets this same list, so a grid position indexes folderItems directly in
		// onItemClick.
		folderItems = folder.getDocuments();

		if (folderItems.size() > 0) {
			noItemsText.setVisibility(View.GONE);
			documentsItemAdapter = new UAAdapterDocumentsItem(getActivity(),
				R.layout.document_item, folderItems);
			folderGrid.setNumColumns(getResources().getInteger(
				R.integer.doc_grid_cols_num));
			folderGrid.setAdapter(documentsItemAdapter);
		} else {
			// Set layout to no new items description
			noItemsText.setCustomTypeface(UAFont.getFontName(getActivity()),
				Typeface.BOLD);
			noItemsText
				.setText(getLanguageString(UALanguage.UALang.documents_empty_text_label));
			noItemsText.setTextColor(getColorSchemeModel().getContentFGColour());
			noItemsText.setVisibility(View.VISIBLE);
		}
	}

	@OnItemClick(R.id.media_gridview) public void onItemClick(int position) {
		final UADocumentsItem docItem = folderItems.get(position);
		final Bundle bundle = new Bundle();
		// DOCUMENTS_DATA has the same value as UAFragDocumentsViewer.DOCUMENT_DATA, so the viewer
		// finds the item's metadata under it.
		bundle.putParcelable(DOCUMENTS_DATA, docItem);

		// download the file and open a view
		progBar.show();
		// A new client per tap replaces the field, so only the latest download can be cancelled
		// later.
		client = new AsyncHttpClient();
		// Made under the activity: cancelAllRequests reaches only requests that have a
		// context.
		client.get(getActivity(), docItem.getSource(), new FileAsyncHttpResponseHandler(
			getActivity()) {
			@Override public void onFailure(int statusCode, Header[] headers,
					Throwable t, File response) {
				getActivity().runOnUiThread(new Runnable() {
					@Override public void run() {
						processingOverlay.setVisibility(View.GONE);
						progBar.dismiss();

						SnackbarManager
							.show(
								Snackbar
									.with(getActivity())
									.text(
										getUALanguage()
											.getString(
												UALanguage.UALang.general_alert_download_failed))
									.textColor(
										getColorSchemeModel()
											.getHeaderFGColour())
									.color(
										getColorSchemeModel()
											.getHeaderBGColour())
									.duration(Snackbar.SnackbarDuration.LENGTH_LONG), getActivity());

					}
				});
			}

			@Override public void onSuccess(int statusCode, Header[] headers,
					File response) {
				// The viewer reads this path and goes back when it is missing or empty.
				bundle.putString(UAFragDocumentsViewer.DOCUMENT_SRC_TAG,
					response.getAbsolutePath());
				navigateTo(new UAFragDocumentsViewer(), bundle, true, true);
			}

			@Override public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// The maximum is reset on every callback from the reported total; for example 500
				// of 2000 bytes puts the bar at a quarter. When both are equal the dialog is
				// hidden and the overlay wheel shows while the file is handed on.
				progBar.setMax(totalSize);
				progBar.setProgress(bytesWritten);
				if (totalSize == bytesWritten) {
					progBar.hide();
					processingOverlay.setVisibility(View.VISIBLE);
					progressWheel.setVisibility(View.VISIBLE);
				}
			}
		});

		// Make sure client is also cancelled
		progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				// The listener reads the client field only when the dialog is cancelled, so it
				// stops the latest tap's requests.
				client.cancelAllRequests(true);
			}
		});
	}

	// A download still running when the unit goes would answer a screen that is gone.
	@Override public void onDestroy() {
		super.onDestroy();
		// No client exists if no item was tapped.
		if (client != null) {
			client.cancelAllRequests(true);
		}
	}

}
