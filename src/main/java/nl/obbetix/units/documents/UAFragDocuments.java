/*
 * Shows the documents unit as a pager whose first page is a grid of every document and whose
 * second page, present only when folders remain, lists the folders. onCreate fetches the model and
 * inflates both page layouts before any view exists; onCreateView binds the root views, and
 * initUnit fills both grids, builds the pager and installs the back handler. Tapping a document
 * downloads its source with a progress dialog and, once the file is saved, opens a viewer fragment
 * with the item and the file path; tapping a folder opens a folder fragment. onDestroy restores
 * the action bar and cancels a pending download.
 */
package nl.obbetix.units.documents;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.astuetz.PagerSlidingTabStrip;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.LinkedList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.adapters.MediaViewpagerAdapter;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.apache.http.Header;

/**
 * Documents fragment
 * <p>
 * Fragment used to show all documents and their folders
 * </p>
 */
public class UAFragDocuments extends Unit {
    /**
     * Type key used to look the model up when getUnitModel holds a model of another type.
     */
    public final static String UNIT_TYPE = "documents";
    private UAModelDocuments documentsModel;
    /**
     * Shared by the document click handler, which stores the item, and the download success
     * handler, which adds the file path; each tap replaces it.
     */
    private Bundle bundle;
    private ProgressWheel progressWheel;


    private RelativeLayout documentItemLayout;
    private RelativeLayout documentFolderLayout;

    /**
     * Action bar elevation as read in setViewpager, before it may be set to 0.
     */
    private float elevation;

    /**
     * Same list object that setFoldersLayout may shorten, so later reads see the removal.
     */
    private LinkedList<UADocumentsFolderItem> folders;
    /**
     * Backs the document grid; the click handler indexes it by grid position, which matches
     * because the adapter is built on this same list.
     */
    private LinkedList<UADocumentsItem> folderItems;
    // The client of the latest tap, whose download onDestroy cancels.
    private AsyncHttpClient client;

    @InjectView(R.id.processing_overlay)
    View processingOverlay;

    @InjectView(R.id.media_viewpager)
    ViewPager pager;

    @InjectView(R.id.tabs)
    PagerSlidingTabStrip tabHost;
    private String unitTitle;

    /**
     * Constructor <p>
     * Only for creating the documents fragment object. <p>
     */
    public UAFragDocuments() {
    }

    /**
     * onCreate callback
     * <p>
     * Retrieves the model for the fragment and sets the layout for the individual document items and folders
     * </p>
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the unit's model is of another type, the cast fails and the catch looks the
            // documents model up by UNIT_TYPE instead.
            documentsModel = (UAModelDocuments) getUnitModel();
        } catch (ClassCastException exc) {
            documentsModel = (UAModelDocuments) getUnitModelManager().getUnitModelByType(UNIT_TYPE);
        }

        // Both page layouts are inflated here, before onCreateView, so initUnit can fill them
        // later.
        setDocumentsItemLayout();
        setDocumentsFolderLayout();

        folders = documentsModel.getDocuments();
        folderItems = documentsModel.getExtractedDocumentsFromFolders();
        unitTitle = documentsModel.getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_root_layout, container, false);

        setNavigationParams();

        // Must come before initUnit, which uses processingOverlay, pager and tabHost.
        ButterKnife.inject(this, rootView);

        initUnit();

        ((Template) getActivity()).getUaNavigation().hideUnitLoader();

        return rootView;
    }

    /**
     * Method that loads the layout for the individual document items.
     */
    private void setDocumentsItemLayout() {
        documentItemLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.media_grid_layout, null);
        setBackground(documentItemLayout);
    }

    /**
     * Method that loads the layout for the document folders.
     */
    private void setDocumentsFolderLayout() {
        documentFolderLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.media_grid_layout, null);
        setBackground(documentFolderLayout);
    }

    /**
     * Initializes the unit
     * Sets up all the views for the unit
     */
    @Override
    protected void initUnit() {
        // The overlay stays hidden until a download starts; being clickable, it takes the taps
        // meant for the grid beneath it while shown.
        processingOverlay.setVisibility(View.GONE);
        processingOverlay.setClickable(true);

        progressWheel = (ProgressWheel) processingOverlay.findViewById(R.id.overlay_progresswheel);
        progressWheel.setVisibility(View.GONE);

        setUnitTitle(unitTitle);

        // Both grids are filled before setViewpager hands the layouts to the pager, and
        // setFoldersLayout must run before setViewpager reads the folder count.
        setItemsLayout();
        setFoldersLayout();

        setViewpager();

        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                // The activity's back press is routed to this unit's backPressed.
                backPressed();
            }
        });
    }

    /**
     * Setter method used for creating a viewpager with tabs
     */
    private void setViewpager() {
        tabHost.setIndicatorColor(getColorSchemeModel().getHeaderFGColour());
        tabHost.setBackgroundColor(getColorSchemeModel().getHeaderBGColour());

        SparseArray<RelativeLayout> views = new SparseArray<RelativeLayout>();
        // Key 0 is always the documents page; key 1 is added only when folders exist, so without
        // folders the pager has one page and the tab strip is hidden.
        views.put(0, documentItemLayout);

        elevation = ((Template) getActivity()).getSupportActionBar().getElevation();

        // Counted after setFoldersLayout may have removed a leading fake_uid entry: a model whose
        // only folder is that entry gets no folder tab.
        if (folders.size() > 0) {
            views.put(1, documentFolderLayout);
            ((Template) getActivity()).getSupportActionBar().setElevation(0);
        } else {
            tabHost.setVisibility(View.GONE);
        }

        MediaViewpagerAdapter viewpagerAdapter = new MediaViewpagerAdapter(getActivity(), views, UNIT_TYPE);
        pager.setAdapter(viewpagerAdapter);
        tabHost.setViewPager(pager);
    }

    /**
     * Setter method used for creating the gridview and set the adapter to display the document_item layout.
     * A click on an item downloads the document and opens it in the viewer.
     *
     */
    private void setItemsLayout() {
        UATextView noItems = (UATextView) documentItemLayout.findViewById(R.id.media_no_items_label);

        // One dialog serves every tap on this grid; because it is cancelable, a back press cancels
        // it and runs the cancel listener set below.
        final ProgressDialog progBar = new ProgressDialog(getActivity());
        progBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progBar.setCancelable(true);

        if (documentsModel.hasDocuments()) {
            noItems.setVisibility(View.GONE);

            GridView grid = (GridView) documentItemLayout.findViewById(R.id.media_gridview);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    processingOverlay.setVisibility(View.VISIBLE);
                    final UADocumentsItem documentItem = folderItems.get(position);

                    bundle = new Bundle();
                    // The item goes in now; the file path is added on success.
                    bundle.putParcelable("document_data", documentItem);

                    progBar.show();
                    // A fresh client per tap; the cancel listener reads the client field only when
                    // it fires, so it stops the latest tap's request.
                    client = new AsyncHttpClient();
                    // Made under the activity: cancelAllRequests reaches only requests that have a
                    // context.
                    client.get(getActivity(), documentItem.getSource(),
                            new FileAsyncHttpResponseHandler(getActivity()) {
                                @Override
                                public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                                    // On failure the overlay and dialog are cleared so the grid
                                    // can be used again, and a long snackbar in the header colours
                                    // reports the failed download.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            processingOverlay.setVisibility(View.GONE);
                                            progBar.dismiss();
                                            SnackbarManager.show(
                                                    com.nispok.snackbar.Snackbar.with(getActivity())
                                                            .text(getUALanguage().getString(UALanguage.UALang.general_alert_download_failed))
                                                            .textColor(getColorSchemeModel().getHeaderFGColour())
                                                            .color(getColorSchemeModel().getHeaderBGColour())
                                                            .duration(Snackbar.SnackbarDuration.LENGTH_LONG), getActivity());
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int i, Header[] headers, File file) {
                                    // Adds the saved file's path to the shared bundle that already
                                    // holds the item, so the viewer receives document_data and
                                    // document_src together.
                                    bundle.putString("document_src", file.getAbsolutePath());
                                    navigateTo(new UAFragDocumentsViewer(), bundle, true, true);
                                }

                                @Override
                                public void onProgress(int current, int total) {
                                    super.onProgress(current, total);
                                    progBar.setMax(total);
                                    progBar.setProgress(current);

                                    // Once every byte has arrived, say current 5000 of total 5000,
                                    // the bar gives way to the overlay's spinning wheel until
                                    // success or failure is reported.
                                    if (total == current) {
                                        progBar.hide();
                                        progressWheel.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                    // Replaced on each tap; cancelling aborts all requests of the current client
                    // made with the activity context, letting running ones be interrupted, and
                    // hides the overlay.
                    progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            client.cancelAllRequests(true);
                            processingOverlay.setVisibility(View.GONE);
                        }
                    });
                }
            });

            UAAdapterDocumentsItem adapter = new UAAdapterDocumentsItem(getActivity(), R.layout.document_item, folderItems);
            // The column count comes from the same resource the adapter's holder divides the
            // screen width by, so cell sizes match the number of columns.
            grid.setNumColumns(getResources().getInteger(R.integer.doc_grid_cols_num));
            grid.setAdapter(adapter);
        } else {
            // Empty state: a bold label in the content colour with the localized no-documents
            // text.
            noItems.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
            noItems.setTextColor(getColorSchemeModel().getContentFGColour());
            noItems.setText(getLanguageString(UALanguage.UALang.documents_empty_text_label));
            noItems.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setter method used for creating the folder grid and set the adapter to display the documents_folders_item layout.
     * This will parse all the folders from LinkedList<UADocumentsFolderItem> to the correct layout.
     *
     */
    private void setFoldersLayout() {
        UATextView noItems = (UATextView) documentFolderLayout.findViewById(R.id.media_no_items_label);
        // Not a copy: removing from this list removes from folders as well.
        final LinkedList<UADocumentsFolderItem> noDefFolderList = folders;

        // A first folder with uid fake_uid is removed before display; a null or empty list skips
        // the check.
        if (folders != null && !folders.isEmpty() && folders.get(0).getUid().equals("fake_uid")) {
            noDefFolderList.remove(0);
        }

        if (noDefFolderList.size() > 0) {
            noItems.setVisibility(View.GONE);

            GridView grid = (GridView) documentFolderLayout.findViewById(R.id.media_gridview);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A fresh bundle per tap, unlike the shared field used for documents.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("document_data", noDefFolderList.get(position));

                    // The folder item itself is passed, under the same document_data key the
                    // document viewer receives.
                    navigateTo(new UAFragDocumentsFolderItems(), bundle, true, true);
                }
            });

            UAAdapterDocumentsFolder adapter = new UAAdapterDocumentsFolder(getActivity(), R.layout.documents_folders_item, noDefFolderList);
            // Folders are listed one per row.
            grid.setNumColumns(1);
            grid.setAdapter(adapter);
        } else {
            noItems.setCustomTypeface(UAFont.getFontName(getActivity()), Typeface.BOLD);
            noItems.setTextColor(getColorSchemeModel().getContentFGColour());
            noItems.setText(getLanguageString(UALanguage.UALang.documents_folder_empty_text_label));
            noItems.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the action bar elevation saved in setViewpager, and cancels a download still running,
     * whose answer would reach a unit that is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((Template) getActivity()).getSupportActionBar().setElevation(elevation);
        // client stays null until the first document tap.
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }
}
