/*
 * Robolectric tests of the Documents unit, from its two tabbed grids to the document viewer. setUp
 * resets the API server, starts the app, keeps its ActivityController and opens Documents. Grids
 * are found by adapter type and items are tapped by position. Downloads are checked byte for byte
 * against the server's data, and the progress dialog, snackbars and saved or attached files are
 * checked too. holdDocument keeps a request open until the server stops, which lets tests cancel a
 * download, or destroy the activity, while it is still running.
 */
package nl.obbetix.units.documents;

import static nl.obbetix.AppDriver.shownDialog;
import static nl.obbetix.AppDriver.texts;
import static nl.obbetix.AppDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.api.DocumentsApi;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DocumentsTest {

    /**
     * Kept so leaveWhileDownloading can pause, stop and destroy the activity itself.
     */
    private ActivityController<Template> app;
    private Template template;

    @Before
    public void setUp() {
        ApiServer.reset();
        app = AppDriver.startApp();
        template = app.get();
        AppDriver.tapDrawerEntry(template, "Documents");
    }

    @Test
    public void showsDocumentsAndFoldersTabs() {
        assertEquals("Documents", AppDriver.title(template));
        ViewPager pager = (ViewPager) template.findViewById(R.id.media_viewpager);
        assertEquals(View.VISIBLE, template.findViewById(R.id.tabs).getVisibility());
        assertEquals("Documents", pager.getAdapter().getPageTitle(0));
        assertEquals("Folders", pager.getAdapter().getPageTitle(1));
        // The item order here fixes the positions used elsewhere: 0 is Welcome and 1 is Price
        // list; for folders, 0 is Prices, 1 is Visit and 2 is Archive.
        assertEquals(Arrays.asList("Welcome", "Price list", "Opening hours"), names(grid(0)));
        // the loose documents' fake_uid folder is left out
        assertEquals(Arrays.asList("Prices", "Visit", "Archive"), names(grid(1)));
    }

    @Test
    public void folderOpensItsDocuments() {
        // performItemClick takes the position as the item id as well, here and in every tap below.
        grid(1).performItemClick(null, 0, 0);
        AppDriver.idleFor(1000);
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragDocumentsFolderItems);
        assertEquals("Prices", AppDriver.title(template));
        assertEquals(Arrays.asList("Price list"), names(folderGrid()));

        template.onBackPressed();
        AppDriver.idleFor(1000);
        grid(1).performItemClick(null, 2, 2);
        AppDriver.idleFor(1000);
        assertEquals("Archive", AppDriver.title(template));
        // A folder with no documents shows an empty-state text instead of a grid of items.
        assertTrue(texts(AppDriver.currentUnit(template).getView()).contains("No documents."));
    }

    @Test
    public void documentDownloadsAndOpensInTheViewer() throws Exception {
        UAFragDocumentsViewer viewer = openDocument(grid(0), 0);
        assertEquals("Welcome", AppDriver.title(template));
        // The viewer's argument under DOCUMENT_SRC_TAG is the path of the downloaded file, which
        // must equal the server's bytes.
        File shown = new File(viewer.getArguments().getString(UAFragDocumentsViewer.DOCUMENT_SRC_TAG));
        assertArrayEquals(ApiServer.get().data("documents/welcome.pdf"), Files.readAllBytes(shown.toPath()));

        // back to the unit, whose pages are shown again
        template.onBackPressed();
        AppDriver.idleFor(1000);
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragDocuments);
        // After returning, the documents grid still holds all three items.
        assertEquals(3, grid(0).getAdapter().getCount());

        // a folder's document opens the same way
        grid(1).performItemClick(null, 1, 1);
        AppDriver.idleFor(1000);
        openDocument(folderGrid(), 0);
        assertEquals("Opening hours", AppDriver.title(template));
    }

    @Test
    public void failedDownloadShowsSnackbar() {
        DocumentsApi.withdraw("price-list.pdf");
        grid(0).performItemClick(null, 1, 1);
        waitUntil("the failure snackbar", () -> screen().contains("Download failed."));
        // A failed download leaves no dialog open and does not leave the unit.
        assertNull(shownDialog());
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragDocuments);
    }

    @Test
    public void cancelledOrFailedDownloadLeavesTheGridUsable() {
        holdDocument("price-list.pdf");
        grid(0).performItemClick(null, 1, 1);
        // Cancels the progress dialog while the held request is still open.
        shownDialog().cancel();
        AppDriver.idleFor(500);
        // Cancelling hides the unit's processing overlay.
        assertEquals(View.GONE, ((UAFragDocuments) AppDriver.currentUnit(template)).processingOverlay.getVisibility());
        // the network goes down: the cancelled download answers nothing
        ApiServer.stop();
        // Stopping the server ends the held request without an answer. The cancelled download must
        // not turn that into a failure snackbar.
        AppDriver.settle();
        assertFalse(screen().contains("Download failed."));

        grid(0).performItemClick(null, 0, 0);
        // A new tap with the server stopped does fail. This shows the grid still responds after
        // the cancel.
        waitUntil("the failure snackbar", () -> screen().contains("Download failed."));
        assertNull(shownDialog());
    }

    /** The activity goes while a download runs; the download's end must not reach its units. */
    @Test
    public void downloadOutlivingTheActivityEndsWithIt() {
        leaveWhileDownloading(grid(0), 1);
    }

    @Test
    public void folderDownloadOutlivingTheActivityEndsWithIt() {
        grid(1).performItemClick(null, 0, 0);
        AppDriver.idleFor(1000);
        leaveWhileDownloading(folderGrid(), 0);
    }

    @Test
    public void viewerSavesUnderTheSlugFolder() throws Exception {
        UAFragDocumentsViewer viewer = openDocument(grid(0), 1);
        // Menu item id 1 opens a dialog offering the two export choices.
        viewer.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(Arrays.asList("Share or save", "E-mail"), AppDriver.dialogTexts());
        AppDriver.clickText(shownDialog().getWindow().getDecorView(), "Share or save");

        // The saved file name matches the document title, with the space turned into an
        // underscore: "Price list" becomes Price_list.pdf.
        File saved = new File(template.getFilesDir(), "obbetix-demo/Price_list.pdf");
        assertArrayEquals(ApiServer.get().data("documents/price-list.pdf"), Files.readAllBytes(saved.toPath()));
        waitUntil("the saved snackbar", () -> screen().contains("Download complete."));
        AppDriver.clickText(template.getWindow().getDecorView(), "OPEN");
        Intent open = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The snackbar's OPEN action views the file through a content URI, not a file path.
        assertEquals("content", open.getData().getScheme());
    }

    @Test
    public void viewerEmailsTheDocument() throws Exception {
        UAFragDocumentsViewer viewer = openDocument(grid(0), 0);
        viewer.onOptionsItemSelected(new RoboMenuItem(1));
        AppDriver.clickText(shownDialog().getWindow().getDecorView(), "E-mail");

        Intent chooser = shadowOf(template).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("application/pdf", mail.getType());
        assertEquals("Document from ObbeTix: Welcome", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I found this document in the ObbeTix app.", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attached.toString().endsWith("Welcome.pdf"));

        // leaving the viewer deletes the download and the mail copy
        File download = new File(viewer.getArguments().getString(UAFragDocumentsViewer.DOCUMENT_SRC_TAG));
        template.onBackPressed();
        AppDriver.idleFor(1000);
        assertFalse(download.exists());
    }

    /** Taps a document in a grid: a cancelable progress dialog shows until the viewer opens. */
    private UAFragDocumentsViewer openDocument(GridView grid, int position) {
        grid.performItemClick(null, position, position);
        Dialog progress = shownDialog();
        // The dialog shown right after the tap is the progress dialog, and it must be cancelable.
        assertTrue(shadowOf(progress).isCancelable());
        waitUntil("the viewer", () -> AppDriver.currentUnit(template) instanceof UAFragDocumentsViewer);
        // Leaves time for the fragment change to the viewer to settle before it is returned.
        AppDriver.idleFor(1000);
        return (UAFragDocumentsViewer) AppDriver.currentUnit(template);
    }

    private void leaveWhileDownloading(GridView grid, int position) {
        holdDocument("price-list.pdf");
        grid.performItemClick(null, position, position);
        // The activity is destroyed while the held request is still open, and only then does the
        // server stop and end that request. The tests using this method have no assertion of their
        // own: they fail only through an exception or failed check raised during these steps.
        app.pause().stop().destroy();
        ApiServer.stop();
        AppDriver.settle();
    }

    /** The server takes the document's request and answers nothing until it stops. */
    private static void holdDocument(String name) {
        // The handler writes nothing. It just sleeps far longer than any wait in these tests,
        // until stopping the server interrupts it.
        ApiServer.get().route("GET", "documents/" + name, call -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // the server stops
            }
        });
    }

    /** The grid of page 0 (documents) or page 1 (folders). */
    private GridView grid(int page) {
        ViewPager pager = (ViewPager) template.findViewById(R.id.media_viewpager);
        // Pages are matched by adapter class, not by child index. Only pages the pager has already
        // created are searched; if none matches, the test fails.
        Class<?> adapter = page == 0 ? UAAdapterDocumentsItem.class : UAAdapterDocumentsFolder.class;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.media_gridview);
            if (adapter.isInstance(grid.getAdapter())) {
                return grid;
            }
        }
        throw new AssertionError("no page " + page);
    }

    private GridView folderGrid() {
        // Searched from the current unit's own view, because the pager's page grids use the same
        // id.
        return (GridView) AppDriver.currentUnit(template).getView().findViewById(R.id.media_gridview);
    }

    private List<String> screen() {
        // Reads the whole window, so snackbar texts are included.
        return texts(template.getWindow().getDecorView());
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // An item that is not a document is cast to a folder item, so any other item type
            // would fail the test.
            names.add(item instanceof UADocumentsItem ? ((UADocumentsItem) item).getName()
                    : ((UADocumentsFolderItem) item).getName());
        }
        return names;
    }
}
