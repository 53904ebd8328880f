/*
 * Drives DisplayPdfActivity under Robolectric with an intent carrying an Issue, an isToc flag and,
 * optionally, a pagenumber extra, after copying the PDF from stubs/feed into the app's files dir.
 * Helpers click menu items and buttons, tap the middle of the page and type a search word. The
 * tests then read the result from the action bar title, which gives the current page of six, and
 * from toasts, dialogs, started intents, the log and the bookmark store.
 */
package de.calbenex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import de.calbenex.epaper.model.Bookmark;
import de.calbenex.epaper.model.Issue;
import de.calbenex.epaper.model.repository.AbstractRepository;

@RunWith(RobolectricTestRunner.class)
public class DisplayPdfActivityTest {

    private static final String URL = "http://127.0.0.1:8000/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DisplayPdfActivity> controller;
    private DisplayPdfActivity activity;

    // Copies the PDF (unless null) into the files dir and opens the issue, or its TOC.
    private void open(String pdf, boolean toc, int page) throws Exception {
        // REPLACE_EXISTING lets the copy overwrite a file already in the files dir. With null
        // nothing is copied, so the damaged-file test can put its own bytes there first.
        if (pdf != null) Files.copy(Paths.get("stubs/feed", pdf), new File(app.getFilesDir(), pdf).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The sku equals the PDF's name without its extension; the log and bookmark checks compare
        // against it.
        Issue issue = new Issue(0, "ausgabe_2026_01", "Januar", "", "0", URL + "cover_2026_01.png", URL + "toc_2026_01.pdf", URL + "ausgabe_2026_01.pdf", false, false);
        Intent i = new Intent(app, DisplayPdfActivity.class).putExtra("issue", issue).putExtra("isToc", toc);
        // The extra is left out for page 0, so the activity's default start page is what gets
        // checked. showsStartPageFromIntent passes 2 and expects title page 3, because the extra
        // is zero-based and the title one-based.
        if (page != 0) i.putExtra("pagenumber", page);
        controller = Robolectric.buildActivity(DisplayPdfActivity.class, i).setup();
        activity = controller.get();
    }

    private void open() throws Exception {
        open("ausgabe_2026_01.pdf", false, 0);
    }

    private void assertPage(int page) {
        // The test PDF has six pages, and the number in the title is one-based.
        assertEquals("Seite " + page + " von 6", activity.getSupportActionBar().getTitle().toString());
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    // Taps the middle of the page, where the links lie.
    private void tap() {
        View v = activity.findViewById(R.id.pdf_view);
        // A down and an up at the same point, 50 ms apart, make a single tap for the view's
        // gesture detector.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // Draining the main looper lets the tap's effects be in place before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the word into the search field and confirms it with the IME done action.
     */
    private void search(String word) {
        ((EditText) activity.findViewById(R.id.inp_search)).setText(word);
        ((EditText) activity.findViewById(R.id.inp_search)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void opensIssueAtFirstPage() throws Exception {
        open();
        assertPage(1);
        assertFalse(activity.isFinishing());
        // The first ReaderApplication log line ends with the action Open and the issue's sku as
        // label, following trackEvent's category / action / label format.
        assertTrue(ShadowLog.getLogsForTag("ReaderApplication").get(0).msg.endsWith("Open / ausgabe_2026_01"));
        assertEquals(IssueActivity.class.getName(), NavUtils.getParentActivityName(activity));
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    }

    @Test
    public void showsStartPageFromIntent() throws Exception {
        open("ausgabe_2026_01.pdf", false, 2);
        assertPage(3);
    }

    @Test
    public void missingFileToastsAndFinishes() throws Exception {
        open(null, false, 0);
        assertEquals(app.getString(R.string.errorPdfNotFound), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void damagedFileFinishes() throws Exception {
        // Writes non-PDF bytes under the issue's file name; open(null) keeps them from being
        // overwritten.
        Files.write(new File(app.getFilesDir(), "ausgabe_2026_01.pdf").toPath(), "kein PDF".getBytes());
        open(null, false, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void arrowsStepOnePageInPortrait() throws Exception {
        open();
        // the arrows sit in the bar as icons alone, which leaves the title its room
        for (int id : new int[] {R.id.action_page_previous, R.id.action_page_next}) {
            TextView arrow = activity.findViewById(id);
            assertTrue(arrow.isShown() && arrow.getText().length() == 0 && arrow.getCompoundDrawables()[0] != null);
        }
        // Two steps from page 1 reach page 3, and one step back gives page 2: one page per step in
        // portrait.
        menu(R.id.action_page_next);
        menu(R.id.action_page_next);
        assertPage(3);
        menu(R.id.action_page_previous);
        assertPage(2);
    }

    @Test
    @Config(qualifiers = "land")
    public void arrowsStepTwoPagesInLandscape() throws Exception {
        open();
        // In landscape one step from page 1 reaches page 3, and one step back returns to page 1:
        // two pages at a time.
        menu(R.id.action_page_next);
        assertPage(3);
        menu(R.id.action_page_previous);
        assertPage(1);
    }

    @Test
    public void searchMovesToPagesHoldingTheWord() throws Exception {
        open();
        menu(R.id.action_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tl_search).getVisibility());
        // The first hit is page 2. Next goes on to pages 4 and 5, and previous goes back to page
        // 4.
        search("hafen");
        assertPage(2);
        click(R.id.btn_search_next);
        assertPage(4);
        click(R.id.btn_search_next);
        assertPage(5);
        click(R.id.btn_search_prev);
        assertPage(4);
        // After an empty word, next leaves the reader on page 4.
        search("");
        click(R.id.btn_search_next);
        assertPage(4);
    }

    @Test
    public void thumbnailTapMovesReader() throws Exception {
        open();
        menu(R.id.action_thumbnails);
        ViewGroup thumbs = activity.findViewById(R.id.thumbs);
        ViewGroup strip = (ViewGroup) thumbs.getChildAt(0);
        // One thumbnail for each page of the six-page PDF.
        assertEquals(6, strip.getChildCount());
        // white thumbnails on a strip of its own colour; page 1 is marked from the start
        assertNotEquals(Color.WHITE, color(thumbs));
        assertNotEquals(color(thumbs), color(strip.getChildAt(0)));
        assertNotEquals(Color.WHITE, color(strip.getChildAt(0)));
        // The fifth thumbnail (index 4) moves the reader to page 5 and clears page 1's mark back
        // to white.
        strip.getChildAt(4).performClick();
        assertPage(5);
        assertEquals(Color.WHITE, color(strip.getChildAt(0)));
    }

    private int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    // Enters a name in a new bookmark dialog and presses "Ja".
    private EditText bookmark(String title) {
        menu(R.id.action_bookmarks);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the name field; it is returned so the caller can read its
        // error.
        EditText name = (EditText) shadowOf(dialog).getView();
        name.setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return name;
    }

    @Test
    public void bookmarkStoresCurrentPage() throws Exception {
        open();
        menu(R.id.action_page_next);
        // Two spaces count as empty: the field shows the error, the dialog stays open and no
        // bookmark is stored.
        assertEquals("Dieses Feld darf nicht leer sein!", bookmark("  ").getError().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, new AbstractRepository(app).getAllBookmarks().size());
        bookmark("Hafen");
        List<Bookmark> marks = new AbstractRepository(app).getAllBookmarks();
        assertEquals(1, marks.size());
        assertEquals("ausgabe_2026_01", marks.get(0).getSku());
        // One step from the first page stores page number 1, the zero-based index of page 2.
        assertEquals(1, marks.get(0).getPageNumber());
    }

    @Test
    public void tocHidesBookmarkAction() throws Exception {
        open("toc_2026_01.pdf", true, 0);
        assertEquals("Seite 1 von 2", activity.getSupportActionBar().getTitle().toString());
        Menu menu = new PopupMenu(activity, null).getMenu();
        // The options menu is built on a detached PopupMenu's menu, calling create and then
        // prepare, as happens before a menu is shown.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_bookmarks).isVisible());
    }

    @Test
    public void linksOpenPageMailAndBrowser() throws Exception {
        open();
        // On page 1 the tapped link goes to page 4. On the second page it opens a chooser, and on
        // the third it opens a browser view of a web address.
        tap();
        assertPage(4);
        activity.OnPageClicked(1);
        tap();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        activity.OnPageClicked(2);
        tap();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.org", view.getDataString());
    }

    @Test
    public void recreateKeepsPageAndSearch() throws Exception {
        open();
        menu(R.id.action_search);
        search("Hafen");
        click(R.id.btn_search_next);
        controller.recreate();
        activity = controller.get();
        assertPage(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tl_search).getVisibility());
        assertEquals("Hafen", ((EditText) activity.findViewById(R.id.inp_search)).getText().toString());
        // the same word searches on in the new reader
        click(R.id.btn_search_next);
        // The first next in the new reader stays on page 4, because PDFReaderView's search, with
        // no hit yet, starts at the current page. This second next reaches page 5.
        click(R.id.btn_search_next);
        assertPage(5);
    }
}
